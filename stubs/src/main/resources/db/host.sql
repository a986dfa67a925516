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

CREATE TABLE IF NOT EXISTS t_sec_usergroup (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(100),
    fdescription VARCHAR(255),
    fusrgrpstdid BIGINT,
    fenable CHAR(1),
    fparentid BIGINT,
    flevel INT
);

CREATE TABLE IF NOT EXISTS t_sec_usergroupstaff (
    fid BIGINT PRIMARY KEY,
    fusergroupid BIGINT,
    fuserid BIGINT,
    ffromtype VARCHAR(10)
);
