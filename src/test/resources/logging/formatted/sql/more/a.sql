--liquibase formatted sql

--changeset logging:all-a
CREATE TABLE logging_all_a (id INT);
