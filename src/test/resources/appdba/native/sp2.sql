INSERT INTO appdba_t VALUES (4);
-- stand-in: print SP2-0734: unknown command beginning "fo o" - rest of line ignored.
