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

CREATE TABLE IF NOT EXISTS t_perm_permitem (
    fid VARCHAR(36) PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS t_perm_roledatarule (
    fid BIGINT PRIMARY KEY,
    froleid VARCHAR(36),
    fappid VARCHAR(36),
    fentitytypeid VARCHAR(100),
    fpermitemid VARCHAR(36),
    fdataruleid BIGINT,
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_perm_roledatarule_prop (
    fid BIGINT PRIMARY KEY,
    froleid VARCHAR(36),
    fappid VARCHAR(36),
    fentitytypeid VARCHAR(100),
    fpropkey VARCHAR(100),
    fpropentnum VARCHAR(100),
    fdataruleid BIGINT,
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_perm_roledatarules (
    fid BIGINT PRIMARY KEY,
    froleid VARCHAR(36),
    fdatarulesid BIGINT
);

CREATE TABLE IF NOT EXISTS t_perm_datarules_entry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT,
    fbizappid VARCHAR(36),
    fentitytypeid VARCHAR(100),
    fdataruleid BIGINT
);
