-- The permission module's preset rows.
MERGE INTO t_perm_ctrltype (fid, fnumber, fname, fentitytypeid) KEY (fid) VALUES ('DIM_ORG', 'DIM_ORG', '组织', 'bos_org');
MERGE INTO t_perm_param (fkey, fvalue) KEY (fkey) VALUES ('enablepermlog', '1');
MERGE INTO t_perm_param (fkey, fvalue) KEY (fkey) VALUES ('enablevalidatetime', '1');
MERGE INTO t_perm_param (fkey, fvalue) KEY (fkey) VALUES ('roledatarulenewmodel', '1');
