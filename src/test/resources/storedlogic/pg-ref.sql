DROP SCHEMA IF EXISTS storedlogic_diff CASCADE;
CREATE SCHEMA storedlogic_diff;
CREATE TABLE storedlogic_diff.storedlogic_item (id int PRIMARY KEY, name text, updated_at timestamp);
CREATE FUNCTION storedlogic_diff.storedlogic_add(a integer, b integer) RETURNS integer LANGUAGE sql AS $$ SELECT a + b $$;
CREATE FUNCTION storedlogic_diff.storedlogic_add(a numeric, b numeric) RETURNS numeric LANGUAGE sql AS $$ SELECT a + b $$;
CREATE FUNCTION storedlogic_diff.storedlogic_touch() RETURNS trigger LANGUAGE plpgsql AS $$ BEGIN NEW.updated_at := now(); RETURN NEW; END $$;
CREATE PROCEDURE storedlogic_diff.storedlogic_clear() LANGUAGE sql AS $$ DELETE FROM storedlogic_diff.storedlogic_item $$;
CREATE TRIGGER storedlogic_item_touch BEFORE UPDATE ON storedlogic_diff.storedlogic_item FOR EACH ROW EXECUTE FUNCTION storedlogic_diff.storedlogic_touch();
CREATE TRIGGER storedlogic_item_stamp BEFORE INSERT ON storedlogic_diff.storedlogic_item FOR EACH ROW EXECUTE FUNCTION storedlogic_diff.storedlogic_touch();
