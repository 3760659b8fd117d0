--liquibase formatted sql

--changeset logging:all-b
CREATE TABLE logging_all_b (id INT);
