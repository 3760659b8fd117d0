CREATE TABLE appdba_t (id INT);
spool other.log
INSERT INTO appdba_t VALUES (1);
