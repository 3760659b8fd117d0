CREATE TABLE appdba_psql_t (id int primary key, name varchar(20));
