DROP DATABASE IF EXISTS storedlogic_cmp;
CREATE DATABASE storedlogic_cmp;
USE storedlogic_cmp;
CREATE TABLE storedlogic_item (id int, name varchar(50));
CREATE FUNCTION storedlogic_dbl(a int) RETURNS int DETERMINISTIC RETURN a * 3;
CREATE PROCEDURE storedlogic_clear() DELETE FROM storedlogic_item;
CREATE TRIGGER storedlogic_cmp_upd BEFORE UPDATE ON storedlogic_item FOR EACH ROW SET NEW.id = NEW.id;
