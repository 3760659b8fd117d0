--liquibase formatted sql

--changeset logging:1
CREATE TABLE logging_main (id INT PRIMARY KEY);
--rollbackSqlFile path:sql/rb_main.sql relativeToChangelog:true
