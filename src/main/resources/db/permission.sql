-- The permission module's tables.
CREATE TABLE IF NOT EXISTS t_perm_role (
    fid VARCHAR(36) PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(100),
    fenable CHAR(1) DEFAULT '1',
    fdimtypeid VARCHAR(36),
    fbizdomain VARCHAR(36)
);

CREATE TABLE IF NOT EXISTS t_perm_ctrltype (
    fid VARCHAR(36) PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(100),
    fentitytypeid VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS t_perm_param (
    fkey VARCHAR(50) PRIMARY KEY,
    fvalue VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS t_perm_admingroup (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(100),
    flevel INT,
    fadminschemeid BIGINT,
    fadmintype BIGINT
);

CREATE TABLE IF NOT EXISTS t_perm_admingrouporg (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT,
    forgid BIGINT
);

CREATE TABLE IF NOT EXISTS t_perm_useradmingroup (
    fid BIGINT PRIMARY KEY,
    fusergroupid BIGINT,
    fuserid BIGINT
);

CREATE TABLE IF NOT EXISTS t_perm_admingroupadduser (
    fid BIGINT PRIMARY KEY,
    fusergroupid BIGINT,
    fuserid BIGINT
);

CREATE TABLE IF NOT EXISTS t_perm_adminscheme (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(100),
    fenable CHAR(1)
);

CREATE TABLE IF NOT EXISTS t_perm_roleadmingrp (
    fentryid BIGINT PRIMARY KEY,
    fid VARCHAR(36),
    fadmingrpid BIGINT,
    frolemodifiable CHAR(1)
);

CREATE TABLE IF NOT EXISTS t_perm_userrole (
    fid VARCHAR(36) PRIMARY KEY,
    froleid VARCHAR(36),
    fuserid BIGINT,
    fdimid BIGINT,
    fdimtype VARCHAR(50),
    fincludesuborg CHAR(1),
    fstarttime TIMESTAMP,
    fendtime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_perm_rolepermdetial (
    fentryid VARCHAR(36) PRIMARY KEY,
    fid VARCHAR(36),
    froleid VARCHAR(36),
    fbizappid VARCHAR(36),
    fentitytypeid VARCHAR(50),
    fpermitemid VARCHAR(36)
);

CREATE TABLE IF NOT EXISTS t_perm_usrgrpsync_rule (
    fid BIGINT PRIMARY KEY,
    fusergroupid BIGINT,
    fsourceentity VARCHAR(36),
    foper VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS t_perm_usrgrprel_ruleent (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT,
    fsrcentity VARCHAR(100),
    foper VARCHAR(100)
);
