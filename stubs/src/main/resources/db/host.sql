-- Stand-in for the host platform: the host's tables, run on first use of the database.
CREATE SEQUENCE IF NOT EXISTS t_id_seq START WITH 100000000;

CREATE TABLE IF NOT EXISTS t_sec_user (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(100),
    fusername VARCHAR(100),
    fusertype VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS t_sec_usertypes (
    fpkid BIGINT PRIMARY KEY,
    fid BIGINT,
    fbasedataid BIGINT
);

CREATE TABLE IF NOT EXISTS t_sec_usertypes_h (
    fpkid BIGINT PRIMARY KEY,
    fid BIGINT,
    fbasedataid BIGINT
);

CREATE TABLE IF NOT EXISTS t_org_org (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS t_sec_usertype (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(100)
);

-- Business objects: the id is the entity's number.
CREATE TABLE IF NOT EXISTS t_meta_entityobject (
    fid VARCHAR(100) PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS t_meta_bizapp (
    fid VARCHAR(36) PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS t_bd_material (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(100),
    forgid BIGINT
);

-- Business-data logs, one row per logged map (as JSON).
CREATE TABLE IF NOT EXISTS t_bd_log (
    fid BIGINT PRIMARY KEY,
    flogtype VARCHAR(50),
    fcontent CLOB
);
