INSERT INTO appdba_psql_t VALUES (3, 'three');
INSERT INTO appdba_no_such_table VALUES (1);
