-- The permission module's preset rows.
MERGE INTO t_perm_ctrltype (fid, fnumber, fname, fentitytypeid) KEY (fid) VALUES ('DIM_ORG', 'DIM_ORG', '组织', 'bos_org');
MERGE INTO t_perm_param (fkey, fvalue) KEY (fkey) VALUES ('enablepermlog', '1');
MERGE INTO t_perm_param (fkey, fvalue) KEY (fkey) VALUES ('enablevalidatetime', '1');
MERGE INTO t_perm_param (fkey, fvalue) KEY (fkey) VALUES ('roledatarulenewmodel', '1');

-- The admin's password strategy as shipped, its own master; the upgrade for new tenants raises it.
MERGE INTO t_perm_pswstrategy (fid, fnumber, fminlength, fdefault, fisletter, fisnumber, fisspecial, fvalidity,
    fforewarnday, flockcount, flockterm, frepeattimes, fisrequirechange, fenable, fstatus, fcreatorid, fcreatetime,
    fmodifierid, fmodifytime, fdisablerid, fdisabledate, fmasterid, fvercodectrl, fisdefault, fhascaseletter,
    fweakpsw, flogincheckstgy, fneedverifycode, fsmscount, floginoptions, fenablegraphiccode, fenablesmscode,
    fenablelock) KEY (fid)
VALUES (338333884850648065, 'admin', 8, ' ', '1', '1', '0', 0, 0, 5, 5, 0, '0', '1', 'C', 100,
    TIMESTAMP '2018-08-21 00:00:00', 100, TIMESTAMP '2018-08-21 00:00:00', 0, NULL, 338333884850648065, 0, '1', '0',
    '0', '0', '0', 0, '1', '0', '0', '1');

-- Admin schemes and their strategy entries (PermApiConst names the entries 301 and 303).
MERGE INTO t_perm_adminscheme (fid, fnumber, fname, fisonebig) KEY (fid) VALUES
    (1, 'onebig', '一大策略方案', '1'),
    (3, 'three', '三员策略方案', '0');
MERGE INTO t_perm_adminscheme_entry (fentryid, fid, fseq, fname) KEY (fentryid) VALUES
    (101, 1, 1, '超级管理员'),
    (301, 3, 1, '系统管理员'),
    (302, 3, 2, '审计管理员'),
    (303, 3, 3, '安全管理员');

-- The standard encryption schemes; the upgrade presets their names in each language.
MERGE INTO t_perm_encryptscheme (fid, fnumber, fname) KEY (fid) VALUES
    ('STD_AES', 'AES', 'AES标准加密方案'),
    ('STD_SM4', 'SM4', 'SM4标准加密方案');

-- The module's own app, and its forms that a permission log request can name (the form number is the caption).
MERGE INTO t_meta_bizapp (fid, fnumber, fname, fbizcloudid) KEY (fid) VALUES ('0XWTKVOQW+ML', 'perm', '权限管理', '0QLCSO6KKZC9');
MERGE INTO t_meta_entityobject (fid, fnumber, fname, fbizappid) KEY (fid) VALUES
    ('perm_role', 'perm_role', 'perm_role', '0XWTKVOQW+ML'),
    ('perm_rolegroup', 'perm_rolegroup', 'perm_rolegroup', '0XWTKVOQW+ML'),
    ('perm_ctrltype', 'perm_ctrltype', 'perm_ctrltype', '0XWTKVOQW+ML'),
    ('perm_roledatarule', 'perm_roledatarule', 'perm_roledatarule', '0XWTKVOQW+ML'),
    ('perm_roledatarule_prop', 'perm_roledatarule_prop', 'perm_roledatarule_prop', '0XWTKVOQW+ML'),
    ('perm_admingroup', 'perm_admingroup', 'perm_admingroup', '0XWTKVOQW+ML'),
    ('perm_useradmingroup', 'perm_useradmingroup', 'perm_useradmingroup', '0XWTKVOQW+ML'),
    ('perm_admingroupadduser', 'perm_admingroupadduser', 'perm_admingroupadduser', '0XWTKVOQW+ML'),
    ('perm_adminscheme', 'perm_adminscheme', 'perm_adminscheme', '0XWTKVOQW+ML'),
    ('perm_admingrouprole', 'perm_admingrouprole', 'perm_admingrouprole', '0XWTKVOQW+ML'),
    ('perm_userrole_multype', 'perm_userrole_multype', 'perm_userrole_multype', '0XWTKVOQW+ML'),
    ('perm_rolefuncperm', 'perm_rolefuncperm', 'perm_rolefuncperm', '0XWTKVOQW+ML'),
    ('perm_roleperm', 'perm_roleperm', 'perm_roleperm', '0XWTKVOQW+ML'),
    ('perm_rolefieldperm', 'perm_rolefieldperm', 'perm_rolefieldperm', '0XWTKVOQW+ML'),
    ('perm_rolefieldscheme', 'perm_rolefieldscheme', 'perm_rolefieldscheme', '0XWTKVOQW+ML'),
    ('perm_roledatarules', 'perm_roledatarules', 'perm_roledatarules', '0XWTKVOQW+ML'),
    ('perm_datarules', 'perm_datarules', 'perm_datarules', '0XWTKVOQW+ML'),
    ('perm_usrgrpsync_rule', 'perm_usrgrpsync_rule', 'perm_usrgrpsync_rule', '0XWTKVOQW+ML'),
    ('perm_fieldscheme', 'perm_fieldscheme', 'perm_fieldscheme', '0XWTKVOQW+ML'),
    ('perm_datarule', 'perm_datarule', 'perm_datarule', '0XWTKVOQW+ML'),
    ('perm_permitem', 'perm_permitem', 'perm_permitem', '0XWTKVOQW+ML'),
    ('perm_userperm_multype', 'perm_userperm_multype', 'perm_userperm_multype', '0XWTKVOQW+ML'),
    ('perm_disfunperm_multype', 'perm_disfunperm_multype', 'perm_disfunperm_multype', '0XWTKVOQW+ML'),
    ('perm_userfieldscheme', 'perm_userfieldscheme', 'perm_userfieldscheme', '0XWTKVOQW+ML'),
    ('perm_fieldperm', 'perm_fieldperm', 'perm_fieldperm', '0XWTKVOQW+ML'),
    ('perm_userfieldperm', 'perm_userfieldperm', 'perm_userfieldperm', '0XWTKVOQW+ML'),
    ('perm_userdatarule', 'perm_userdatarule', 'perm_userdatarule', '0XWTKVOQW+ML'),
    ('perm_userdatarule_prop', 'perm_userdatarule_prop', 'perm_userdatarule_prop', '0XWTKVOQW+ML'),
    ('perm_usergroupstandard', 'perm_usergroupstandard', 'perm_usergroupstandard', '0XWTKVOQW+ML'),
    ('perm_usrgrprole', 'perm_usrgrprole', 'perm_usrgrprole', '0XWTKVOQW+ML'),
    ('perm_busirole', 'perm_busirole', 'perm_busirole', '0XWTKVOQW+ML'),
    ('perm_busirolegroup', 'perm_busirolegroup', 'perm_busirolegroup', '0XWTKVOQW+ML'),
    ('perm_userbizrole', 'perm_userbizrole', 'perm_userbizrole', '0XWTKVOQW+ML'),
    ('perm_userrole', 'perm_userrole', 'perm_userrole', '0XWTKVOQW+ML'),
    ('perm_datamigration', 'perm_datamigration', 'perm_datamigration', '0XWTKVOQW+ML');
