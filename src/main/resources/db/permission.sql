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
