-- The permission module's tables.
CREATE TABLE IF NOT EXISTS t_perm_role (
    fid VARCHAR(36) PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(100),
    fenable CHAR(1) DEFAULT '1',
    fdimtypeid VARCHAR(36),
    fbizdomain VARCHAR(36),
    froletype VARCHAR(100),
    fgroupid BIGINT,
    fremark VARCHAR(255),
    fissystem CHAR(1) DEFAULT '0',
    fcreateadmingrpid BIGINT,
    fusescope VARCHAR(10),
    fcreatorid BIGINT,
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP,
    fstatus CHAR(1)
);

CREATE TABLE IF NOT EXISTS t_perm_rolegroup (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(100),
    fenable CHAR(1) DEFAULT '1',
    flevel INT,
    fisleaf CHAR(1),
    flongnumber VARCHAR(255),
    fcreatorid BIGINT,
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP,
    fstatus CHAR(1)
);

-- A common role's field permissions: one field-permission bill per role, and the schemes the role uses.
CREATE TABLE IF NOT EXISTS t_perm_rolefieldperm (
    fid BIGINT PRIMARY KEY,
    froleid VARCHAR(36),
    ffieldpermid VARCHAR(36)
);

CREATE TABLE IF NOT EXISTS t_perm_rolefieldscheme (
    fid BIGINT PRIMARY KEY,
    froleid VARCHAR(36),
    ffieldschemeid BIGINT,
    fappid VARCHAR(36),
    fentitynum VARCHAR(100)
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

-- Files of the upgrade's pre-process step that were applied, one row per file.
CREATE TABLE IF NOT EXISTS t_perm_upgradedetail (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fmodifyversion BIGINT,
    ffilename VARCHAR(255),
    fcreatorid BIGINT,
    fcreatetime TIMESTAMP
);

-- Password strategies.
CREATE TABLE IF NOT EXISTS t_perm_pswstrategy (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fminlength INT,
    fdefault VARCHAR(100),
    fisletter CHAR(1),
    fisnumber CHAR(1),
    fisspecial CHAR(1),
    fvalidity INT,
    fforewarnday INT,
    flockcount INT,
    flockterm INT,
    frepeattimes INT,
    fisrequirechange CHAR(1),
    fenable CHAR(1),
    fstatus CHAR(1),
    fcreatorid BIGINT,
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP,
    fdisablerid BIGINT,
    fdisabledate TIMESTAMP,
    fmasterid BIGINT,
    fvercodectrl INT,
    fisdefault CHAR(1),
    fhascaseletter CHAR(1),
    fweakpsw CHAR(1),
    flogincheckstgy CHAR(1),
    fneedverifycode CHAR(1),
    fsmscount INT,
    floginoptions VARCHAR(50),
    fenablegraphiccode CHAR(1),
    fenablesmscode CHAR(1),
    fenablelock CHAR(1)
);

-- Admin schemes: the "one big" scheme (a single super admin) or a scheme of several strategies.
CREATE TABLE IF NOT EXISTS t_perm_adminscheme (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(100),
    fisonebig CHAR(1) DEFAULT '0',
    fenable CHAR(1) DEFAULT '0'
);

-- The strategy entries of an admin scheme.
CREATE TABLE IF NOT EXISTS t_perm_adminscheme_entry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT,
    fseq INT,
    fname VARCHAR(100)
);

-- Permission items granted to a strategy entry: in an app (' ' when none is named), on an entity.
CREATE TABLE IF NOT EXISTS t_perm_adminscheme_perm (
    fentryid BIGINT,
    fbizappid VARCHAR(36),
    fentitytypeid VARCHAR(100),
    fpermitemid VARCHAR(36),
    PRIMARY KEY (fentryid, fbizappid, fentitytypeid, fpermitemid)
);

-- Encryption schemes and their names per language.
CREATE TABLE IF NOT EXISTS t_perm_encryptscheme (
    fid VARCHAR(36) PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS t_perm_encryptscheme_l (
    fid VARCHAR(36),
    flocaleid VARCHAR(10),
    fname VARCHAR(100),
    PRIMARY KEY (fid, flocaleid)
);

-- A common role's data rules in the older model: the role's data-rule bill (datarules), its entries
-- per app and entity, each naming a data rule whose entries name the detail rule per permission item
-- or per property.
CREATE TABLE IF NOT EXISTS t_perm_roledatarules (
    fid BIGINT PRIMARY KEY,
    froleid VARCHAR(36),
    fdatarulesid BIGINT,
    fcreatorid BIGINT,
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_perm_datarules (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(100),
    fenable CHAR(1) DEFAULT '1',
    fcreatorid BIGINT,
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP,
    fstatus CHAR(1)
);

CREATE TABLE IF NOT EXISTS t_perm_datarules_entry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT,
    fbizappid VARCHAR(36),
    fentitytypeid VARCHAR(100),
    fdataruleid BIGINT
);

CREATE TABLE IF NOT EXISTS t_perm_datarule_entry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT,
    fpermitemid VARCHAR(36),
    fdataruleid BIGINT
);

CREATE TABLE IF NOT EXISTS t_perm_datarule_prop (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT,
    fpropkey VARCHAR(100),
    fpropentnum VARCHAR(100),
    fdataruleid BIGINT
);

-- A common role's data rules in the new model: one row per app, entity and permission item, or per
-- app, entity and property.
CREATE TABLE IF NOT EXISTS t_perm_roledatarule (
    fid BIGINT PRIMARY KEY,
    froleid VARCHAR(36),
    fbizappid VARCHAR(36),
    fentitytypeid VARCHAR(100),
    fpermitemid VARCHAR(36),
    fdataruleid BIGINT,
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_perm_roledatarule_prop (
    fid BIGINT PRIMARY KEY,
    froleid VARCHAR(36),
    fbizappid VARCHAR(36),
    fentitytypeid VARCHAR(100),
    fpropkey VARCHAR(100),
    fpropentnum VARCHAR(100),
    fdataruleid BIGINT,
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP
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
    fendtime TIMESTAMP,
    fsource VARCHAR(10),
    fbizroleid BIGINT,
    ffromtypedesc VARCHAR(255),
    fcreatorid BIGINT,
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_perm_roleperm (
    fid VARCHAR(36) PRIMARY KEY,
    froleid VARCHAR(36),
    fcreatetime TIMESTAMP,
    fcreatorid BIGINT,
    fmodifytime TIMESTAMP,
    fmodifierid BIGINT,
    fstatus CHAR(1),
    fenable CHAR(1),
    fnumber VARCHAR(50),
    fmasterid VARCHAR(36)
);

CREATE TABLE IF NOT EXISTS t_perm_rolepermdetial (
    fentryid VARCHAR(36) PRIMARY KEY,
    fid VARCHAR(36),
    froleid VARCHAR(36),
    fbizappid VARCHAR(36),
    fentitytypeid VARCHAR(50),
    fpermitemid VARCHAR(36),
    -- The data rule set on the row in the old data-rule model (enableolddatarule).
    fdataruleid BIGINT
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

-- A user's direct function permissions: one header per user, dimension and include-sub flag (fdimtype
-- holds the control type), one entry per app, entity and permission item.
CREATE TABLE IF NOT EXISTS t_perm_userperm (
    fid BIGINT PRIMARY KEY,
    fuserid BIGINT,
    fisincludesuborg CHAR(1),
    fdimtype VARCHAR(50),
    fdimid BIGINT
);

CREATE TABLE IF NOT EXISTS t_perm_userpermentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT,
    fbizappid VARCHAR(36),
    fentitytypeid VARCHAR(100),
    fpermitemid VARCHAR(36)
);

-- The same permissions one row each, with the dimension's entity number in fdimtype.
CREATE OR REPLACE VIEW t_perm_userpermdetail AS
    SELECT e.fentryid fid, h.fuserid, c.fentitytypeid fdimtype, h.fdimid, h.fisincludesuborg fisincludesub,
        e.fbizappid, e.fentitytypeid, e.fpermitemid
    FROM t_perm_userperm h JOIN t_perm_userpermentry e ON e.fid = h.fid JOIN t_perm_ctrltype c ON c.fnumber = h.fdimtype;

CREATE TABLE IF NOT EXISTS t_perm_disfunperm (
    fid BIGINT PRIMARY KEY,
    fuserid BIGINT,
    fisincludesuborg CHAR(1),
    fdimtype VARCHAR(100),
    forgid BIGINT,
    fbizappid VARCHAR(36),
    fentitytypeid VARCHAR(100),
    fpermitemid VARCHAR(36)
);

CREATE TABLE IF NOT EXISTS t_perm_userfieldscheme (
    fid BIGINT PRIMARY KEY,
    fuserid BIGINT,
    fincludesub CHAR(1),
    fdimtype VARCHAR(100),
    fdimid BIGINT,
    fappid VARCHAR(36),
    fentnum VARCHAR(100),
    ffieldpermschemeid BIGINT
);

CREATE TABLE IF NOT EXISTS t_perm_fieldperm (
    fid VARCHAR(36) PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS t_perm_fieldpermdetail (
    fentryid BIGINT PRIMARY KEY,
    fid VARCHAR(36),
    fbizappid VARCHAR(36),
    fentitytypeid VARCHAR(100),
    ffieldname VARCHAR(100),
    fcontrolmode VARCHAR(10)
);

CREATE TABLE IF NOT EXISTS t_perm_userfieldperm (
    fid BIGINT PRIMARY KEY,
    fuserid BIGINT,
    fisincludesuborg CHAR(1),
    fdimtype VARCHAR(50),
    forgid BIGINT,
    ffieldpermid VARCHAR(36)
);

CREATE TABLE IF NOT EXISTS t_perm_userdatarule (
    fid BIGINT PRIMARY KEY,
    fuserid BIGINT,
    fappid VARCHAR(36),
    fentitynum VARCHAR(100),
    fpermitemid VARCHAR(36),
    fdataruleid BIGINT,
    fdimtype VARCHAR(100),
    fdimid BIGINT,
    fisincludesub CHAR(1),
    fcreatorid BIGINT,
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_perm_userdatarule_prop (
    fid BIGINT PRIMARY KEY,
    fuserid BIGINT,
    fappid VARCHAR(36),
    fentitynum VARCHAR(100),
    fpropkey VARCHAR(100),
    fpropentnum VARCHAR(100),
    fdataruleid BIGINT,
    fdimtype VARCHAR(100),
    fdimid BIGINT,
    fisincludesub CHAR(1),
    fcreatorid BIGINT,
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP
);

CREATE TABLE IF NOT EXISTS t_perm_usrgrpstd (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(100),
    fdescription VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS t_perm_usrgrprole (
    fid BIGINT PRIMARY KEY,
    fusrgrpid BIGINT,
    froleid VARCHAR(36),
    fdimtype VARCHAR(50),
    fdimid BIGINT,
    fincludesub CHAR(1),
    fstarttime TIMESTAMP,
    fendtime TIMESTAMP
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

-- Business roles: a bundle of common roles, with granted and denied permissions and an org scope.
CREATE TABLE IF NOT EXISTS t_perm_bizrole (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(100),
    fusertype VARCHAR(255),
    fdescription VARCHAR(255),
    fenable CHAR(1) DEFAULT '1',
    fgroupid BIGINT,
    fcreatorid BIGINT,
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP,
    fstatus CHAR(1)
);

CREATE TABLE IF NOT EXISTS t_perm_bizrolegroup (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50),
    fname VARCHAR(100),
    fenable CHAR(1) DEFAULT '1',
    flevel INT,
    fisleaf CHAR(1),
    flongnumber VARCHAR(255),
    fcreatorid BIGINT,
    fcreatetime TIMESTAMP,
    fmodifierid BIGINT,
    fmodifytime TIMESTAMP,
    fstatus CHAR(1)
);

CREATE TABLE IF NOT EXISTS t_perm_bizroleperm (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT,
    fbizappid VARCHAR(36),
    fentitytypeid VARCHAR(100),
    fpermitemid VARCHAR(36)
);

CREATE TABLE IF NOT EXISTS t_perm_bizroledisperm (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT,
    fbizappid VARCHAR(36),
    fentitytypeid VARCHAR(100),
    fpermitemid VARCHAR(36)
);

-- The org scope of a business role: the dimension's id and entity, with or without sub-orgs.
CREATE TABLE IF NOT EXISTS t_perm_bizroleorg (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT,
    fdimid BIGINT,
    fdimtype VARCHAR(100),
    fisincludesuborg CHAR(1)
);

CREATE TABLE IF NOT EXISTS t_perm_bizrolecomrole (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT,
    froleid VARCHAR(36)
);

CREATE TABLE IF NOT EXISTS t_perm_userbizrole (
    fid BIGINT PRIMARY KEY,
    fuserid BIGINT,
    fbizroleid BIGINT,
    fstarttime TIMESTAMP,
    fendtime TIMESTAMP,
    ffromtypedesc VARCHAR(255)
);
