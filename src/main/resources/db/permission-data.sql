-- The permission module's preset rows.
MERGE INTO t_perm_ctrltype (fid, fnumber, fname, fentitytypeid) KEY (fid) VALUES ('DIM_ORG', 'DIM_ORG', '组织', 'bos_org');
MERGE INTO t_perm_param (fkey, fvalue) KEY (fkey) VALUES ('enablepermlog', '1');
MERGE INTO t_perm_param (fkey, fvalue) KEY (fkey) VALUES ('enablevalidatetime', '1');
MERGE INTO t_perm_param (fkey, fvalue) KEY (fkey) VALUES ('roledatarulenewmodel', '1');

-- The admin's password strategy as shipped; the upgrade for new tenants raises it.
MERGE INTO t_perm_pswstrategy (fid, fnumber, fminlength, fdefault, fisletter, fisnumber, fisspecial, fvalidity,
    fforewarnday, flockcount, flockterm, frepeattimes, fisrequirechange, fenable, fstatus, fcreatorid, fcreatetime,
    fmodifierid, fmodifytime, fdisablerid, fdisabledate, fmasterid, fvercodectrl, fisdefault, fhascaseletter,
    fweakpsw, flogincheckstgy, fneedverifycode, fsmscount, floginoptions, fenablegraphiccode, fenablesmscode,
    fenablelock) KEY (fid)
VALUES (123456789850648000, 'admin', 8, ' ', '1', '1', '0', 0, 0, 5, 5, 0, '0', '1', 'C', 100,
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
