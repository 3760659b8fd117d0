CREATE TABLE appdba_sqlfile_t (id INT);
