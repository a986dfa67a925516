-- Stand-in for the host platform: the host's tables, run on first use of the database.
CREATE SEQUENCE IF NOT EXISTS t_id_seq START WITH 100000000;

CREATE TABLE IF NOT EXISTS t_sec_user (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(100),
    fusername VARCHAR(100),
    fusertype VARCHAR(255),
    fenable CHAR(1),
    fisforbidden CHAR(1),
    fstatus CHAR(1),
    fsortnumber INT,
    fbirthday TIMESTAMP,
    fidtypeid BIGINT,
    fstartdate TIMESTAMP,
    fenddate TIMESTAMP,
    fcreatorid BIGINT,
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_sec_usertype (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(100)
);

MERGE INTO t_sec_usertype (fid, fnumber, fname) KEY (fid) VALUES (1, '1', '职员'), (2, '2', '外部人员');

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

CREATE TABLE IF NOT EXISTS t_log_operation (
    fid BIGINT PRIMARY KEY,
    fuserid BIGINT,
    forgid BIGINT,
    foptime TIMESTAMP,
    fopname VARCHAR(255),
    fopdescription VARCHAR(2000),
    fclienttype VARCHAR(50),
    fclientip VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS t_sec_userposition (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT,
    fdptid BIGINT,
    fpostid BIGINT,
    fsuperiorid BIGINT,
    fispartjob CHAR(1),
    fseq INT
);

CREATE TABLE IF NOT EXISTS t_org_position (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(100),
    fdptid BIGINT,
    fsuperiorpositionid BIGINT,
    fismainposition CHAR(1),
    fremarks VARCHAR(255),
    fenable CHAR(1),
    fstatus CHAR(1)
);

CREATE TABLE IF NOT EXISTS t_cts_personalidentity (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS t_meta_bizapp (
    fid VARCHAR(36) PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(100),
    fbizcloudid VARCHAR(36)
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

CREATE TABLE IF NOT EXISTS t_meta_entityobject (
    fid VARCHAR(36) PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(200),
    fbizappid VARCHAR(36)
);


MERGE INTO t_meta_entityobject (fid, fnumber, fname, fbizappid) KEY (fid) VALUES ('bos_user', 'bos_user', '人员', 'base');
MERGE INTO t_meta_entityobject (fid, fnumber, fname, fbizappid) KEY (fid) VALUES ('bos_org', 'bos_org', '业务单元', 'base');

CREATE TABLE IF NOT EXISTS t_evt_event (
    fid BIGINT PRIMARY KEY,
    ftype VARCHAR(50),
    fentity VARCHAR(100),
    fsource VARCHAR(36),
    foperation VARCHAR(200),
    fopernumber VARCHAR(100),
    fscene VARCHAR(50),
    fnumberview VARCHAR(200),
    fnumber VARCHAR(200),
    fname VARCHAR(400),
    fdescription VARCHAR(400),
    fstatus CHAR(1),
    fismodified CHAR(1),
    fispreinsdata CHAR(1)
);

CREATE TABLE IF NOT EXISTS t_evt_subscription (
    fid BIGINT PRIMARY KEY,
    fevent BIGINT,
    fservice BIGINT,
    fnumber VARCHAR(200),
    feventnumber VARCHAR(200),
    fisconcurrent CHAR(1),
    fstatus CHAR(1),
    ferrorstrategy VARCHAR(50),
    fservicenumber VARCHAR(100),
    fname VARCHAR(400),
    fispreinsdata CHAR(1),
    fismodified CHAR(1),
    fserviceconfig VARCHAR(4000)
);
