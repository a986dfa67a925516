-- The permission module's tables.
CREATE TABLE IF NOT EXISTS t_perm_role (
    fid VARCHAR(36) PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(100),
    fenable CHAR(1) DEFAULT '1'
);

CREATE TABLE IF NOT EXISTS t_perm_ctrltype (
    fid VARCHAR(36) PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(100),
    fentitytypeid VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS t_perm_fieldscheme (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(100),
    ffieldfrom CHAR(1),
    fcontrolfieldtype CHAR(1),
    fcontrolmode CHAR(1),
    fenable CHAR(1) DEFAULT '1',
    fdesc VARCHAR(255),
    fissystem CHAR(1) DEFAULT '0',
    fsensitive CHAR(1) DEFAULT '0',
    fentitynum VARCHAR(100),
    fappid VARCHAR(36),
    fcreatorid BIGINT,
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP,
    fstatus CHAR(1)
);

CREATE TABLE IF NOT EXISTS t_perm_fieldschemeentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT,
    ffieldnum VARCHAR(100),
    frowcondition VARCHAR(10)
);

CREATE TABLE IF NOT EXISTS t_perm_datarule (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(100),
    fdescription VARCHAR(255),
    fisdetail CHAR(1) DEFAULT '1',
    fenable CHAR(1) DEFAULT '1',
    fbizappid VARCHAR(36),
    fentitynum VARCHAR(100),
    frule VARCHAR(65535),
    fcreatorid BIGINT,
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP,
    fstatus CHAR(1)
);
