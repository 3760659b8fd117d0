INSERT INTO appdba_t VALUES (2);
-- stand-in: fail SQL0204N "APPDBA_MISSING" is an undefined name. SQLCODE=-204
INSERT INTO appdba_t VALUES (3);
