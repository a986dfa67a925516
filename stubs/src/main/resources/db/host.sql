-- Stand-in for the host platform: the host's tables, run on first use of the database.
CREATE SEQUENCE IF NOT EXISTS t_id_seq START WITH 100000000;
