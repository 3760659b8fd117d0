INSERT INTO appdba_psql_t VALUES (1, 'one');
INSERT INTO appdba_psql_t VALUES (2, 'two');
