DROP SCHEMA IF EXISTS storedlogic_cc_a CASCADE;
DROP SCHEMA IF EXISTS storedlogic_cc_b CASCADE;
CREATE SCHEMA storedlogic_cc_a;
CREATE SCHEMA storedlogic_cc_b;
CREATE TABLE storedlogic_cc_a.storedlogic_order (id int, qty int CONSTRAINT storedlogic_qty_pos CHECK (qty > 0), price numeric CONSTRAINT storedlogic_price_pos CHECK (price >= 0));
CREATE TABLE storedlogic_cc_b.storedlogic_order (id int, qty int, price numeric CONSTRAINT storedlogic_price_pos CHECK (price > 1));
CREATE TABLE storedlogic_cc_b.storedlogic_line (id int, n int CONSTRAINT storedlogic_n_pos CHECK (n > 0));
