DROP DATABASE IF EXISTS storedlogic_ref;
CREATE DATABASE storedlogic_ref;
USE storedlogic_ref;
CREATE TABLE storedlogic_item (id int, name varchar(50));
CREATE FUNCTION storedlogic_dbl(a int) RETURNS int DETERMINISTIC RETURN a * 2;
CREATE PROCEDURE storedlogic_clear() DELETE FROM storedlogic_item;
CREATE TRIGGER storedlogic_upper BEFORE INSERT ON storedlogic_item FOR EACH ROW SET NEW.name = UPPER(NEW.name);
CREATE TRIGGER storedlogic_upper_upd BEFORE UPDATE ON storedlogic_item FOR EACH ROW SET NEW.name = UPPER(NEW.name);
