--liquibase formatted sql

--changeset logging:inc-1
CREATE TABLE logging_inc (id INT);
