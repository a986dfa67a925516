/*
 * Dispatches permission-control-type requests according to their extension identity. In the two
 * admin lookups, bos_org goes straight to BosOrgPermCtrlTypeExt, while other identities go to
 * IPermCtrlTypeExt extension plugins and the first non-null plugin result is used. Those lookups
 * turn any failure into an empty result flagged false, and the lack of a plugin result into an
 * empty result flagged true. getDimTypeId sends every identity to plugins first, falls back to the
 * bos_org implementation, and rethrows failures as KDBizException. getDimHasPermDimResultMap
 * repeats the object lookup for several identities.
 */
package kd.bos.permission.service.permctrltype;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginCall;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.ext.IPermCtrlTypeExt;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.req.permctrltype.GetDimTypeIdReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermUserReq;
import kd.bos.permission.model.perm.resp.permctrltype.GetDimTypeIdResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermUserResp;
import kd.bos.permission.model.perm.user.PermUser;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 权限控制类型服务：按权限控制类型标识分发给默认的组织实现或业务扩展插件。
 *  参数入参必须判空，出错时直接返回无权限的空结果，不影响其他请求功能。
 *
 */
public class PermCtrlTypeService {

    private static final Log log = LogFactory.getLog(PermCtrlTypeService.class);
    /**
     * 根据类型获取其数据对象
     * @param dimTypeSet 类型集合
     * @param userId     用户id
     */
    public static Map<String, GetHasPermPermCtrlObjResp> getDimHasPermDimResultMap(Set<String> dimTypeSet, long userId) {
        // Each identity gets its own request carrying only the identity and user id. A failing
        // identity maps to a false-flagged empty result instead of stopping the loop, and a null
        // or empty type set returns an empty map.
        Map<String, GetHasPermPermCtrlObjResp> dimHasPermDimResultMap = new HashMap<>(8);
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            for (String dimType : dimTypeSet) {
                GetHasPermPermCtrlObjReq hasPermPermCtrlObjReq = new GetHasPermPermCtrlObjReq(dimType, userId, null, null);
                GetHasPermPermCtrlObjResp hasPermDimResult = getAdminHasPermPermCtrlObj(hasPermPermCtrlObjReq);
                dimHasPermDimResultMap.put(dimType, hasPermDimResult);
            }
        }
        return dimHasPermDimResultMap;
    }

    /**
     * 获取管理员可访问的数据（实体）对象信息。
     *
     * @param req 参数入参
     */
    public static GetHasPermPermCtrlObjResp getAdminHasPermPermCtrlObj(GetHasPermPermCtrlObjReq req) {
        try {
            String reqExtIdentity = req.getExtIdentity();
            if (StringUtils.isEmpty(reqExtIdentity)) {
                throw new KDBizException(ResManager.loadKDString("请确认权限控制类型。", "PermCtrlTypeService_0", "bos-mservice-permission", new Object[0]));
            }
            // bos_org returns before the plugin proxy is created, so no plugin can replace it for
            // this lookup. Its wrapped exceptions land in the catch below.
            if (Objects.equals("bos_org", reqExtIdentity)) {
                return ((BosOrgPermCtrlTypeExt) PermServiceFactory.getService("BosOrgPermCtrlTypeExt")).getAdminHasPermPermCtrlObj(req);
            }
            PluginProxy<IPermCtrlTypeExt> pluginProxy = PluginProxy.create(null, IPermCtrlTypeExt.class, "kd.bos.permission.api.ext.IPermCtrlTypeExt", null);
            // Applied to each extension. It returns null for a plugin that does not claim the
            // identity, so that entry can be discarded. A plugin with no identities, or a request
            // with a null or zero admin id, yields a non-null true-flagged empty result even
            // without matching, and that result can become the one returned.
            PluginCall<IPermCtrlTypeExt, GetHasPermPermCtrlObjResp> call = (ext) -> {
                if (ext != null) {
                    Set<String> extIdentitySet = ext.getExtIdentitySet();
                    Long adminUserId = req.getAdminUserId();
                    if (CollectionUtils.isEmpty(extIdentitySet) || StringUtils.isEmpty(reqExtIdentity) || null == adminUserId || Objects.equals(0L, adminUserId)) {
                        return new GetHasPermPermCtrlObjResp(true, new HashSet<Dim>(0));
                    }

                    if (null != extIdentitySet && extIdentitySet.contains(reqExtIdentity)) {
                        return ext.getAdminHasPermPermCtrlObj(req);
                    }
                }
                return null;
            };
            // 扩展插件入口返回结果
            List<GetHasPermPermCtrlObjResp> pluginResults = pluginProxy.callReplaceIfPresent(call);
            if (null == pluginResults || pluginResults.isEmpty()) {
                return new GetHasPermPermCtrlObjResp(true, new HashSet<Dim>(0));
            }
            // Nulls are removed before picking, so when several plugins answer, the first
            // remaining entry in the proxy's list order wins.
            pluginResults.removeIf(x -> null == x);
            if (null == pluginResults || pluginResults.isEmpty()) {
                return new GetHasPermPermCtrlObjResp(true, new HashSet<Dim>(0));
            }
            return pluginResults.get(0);
        } catch (Exception e) {
            log.warn("PermCtrlTypeService.getAdminHasPermPermCtrlObj error.", e);
            // Failures report false with an empty set, while a missing plugin result reports true;
            // only this flag tells the two apart.
            return new GetHasPermPermCtrlObjResp(false, new HashSet<Dim>(0));
        }
    }

    /**
     * 获取管理员可访问的用户信息。
     *
     * @param req 参数入参
     */
    public static GetHasPermUserResp getAdminHasPermUser(GetHasPermUserReq req) {
        try {
            // 根据权限控制类型标识，实现动态类型的权限控制
            String reqExtIdentity = req.getExtIdentity();
            if (StringUtils.isEmpty(reqExtIdentity)) {
                throw new KDBizException(ResManager.loadKDString("请确认权限控制类型。", "PermCtrlTypeService_0", "bos-mservice-permission", new Object[0]));
            }
            if (Objects.equals("bos_org", reqExtIdentity)) {
                // As with objects, bos_org bypasses the plugins and any exception it throws
                // becomes a false-flagged empty result below.
                return ((BosOrgPermCtrlTypeExt) PermServiceFactory.getService("BosOrgPermCtrlTypeExt")).getAdminHasPermUser(req);
            }
            // 根据实体标识，判断是否处理
            PluginProxy<IPermCtrlTypeExt> pluginProxy = PluginProxy.create(null, IPermCtrlTypeExt.class, "kd.bos.permission.api.ext.IPermCtrlTypeExt", null);
            // Same matching rules as the object lookup: null for a non-matching plugin, and a
            // true-flagged empty result for a plugin with no identities or a missing or zero admin
            // id.
            PluginCall<IPermCtrlTypeExt, GetHasPermUserResp> call = (ext) -> {
                if (ext != null) {
                    Set<String> extIdentitySet = ext.getExtIdentitySet();
                    Long adminUserId = req.getAdminUserId();
                    if (CollectionUtils.isEmpty(extIdentitySet) || StringUtils.isEmpty(reqExtIdentity) || null == adminUserId || Objects.equals(0L, adminUserId)) {
                        return new GetHasPermUserResp(true, new HashSet<PermUser>(0));
                    }

                    if (null != extIdentitySet && extIdentitySet.contains(reqExtIdentity)) {
                        return ext.getAdminHasPermUser(req);
                    }
                }
                return null;
            };
            // 扩展插件入口返回结果
            List<GetHasPermUserResp> pluginResults = pluginProxy.callReplaceIfPresent(call);
            if (null == pluginResults || pluginResults.isEmpty()) {
                return new GetHasPermUserResp(true, new HashSet<PermUser>(0));
            }
            // The first non-null result in list order is returned.
            pluginResults.removeIf(x -> null == x);
            if (null == pluginResults || pluginResults.isEmpty()) {
                return new GetHasPermUserResp(true, new HashSet<PermUser>(0));
            }
            return pluginResults.get(0);
        } catch (Exception e) {
            log.warn("PermCtrlTypeService.getAdminHasPermUser error.", e);
            // A failure yields an empty set flagged false rather than propagating to the caller.
            return new GetHasPermUserResp(false, new HashSet<PermUser>(0));
        }
    }

    /**
     * 获取请求中各类型对应的类型id
     *
     * @param req 参数入参
     */
    public static GetDimTypeIdResp getDimTypeId(GetDimTypeIdReq req) {
        try {
            String reqExtIdentity = req.getExtIdentity();
            // A set serves as a mutable flag because the lambda can only capture effectively final
            // locals; it records whether any plugin claimed the identity.
            Set<Boolean> pluginExcutedSet = new HashSet<>(8);
            PluginProxy<IPermCtrlTypeExt> pluginProxy = PluginProxy.create(null, IPermCtrlTypeExt.class, "kd.bos.permission.api.ext.IPermCtrlTypeExt", null);
            PluginCall<IPermCtrlTypeExt, GetDimTypeIdResp> call = (ext) -> {
                if (ext != null) {
                    Set<String> extIdentitySet = ext.getExtIdentitySet();
                    // Unlike the admin lookups, a plugin with no identities, or an empty request
                    // identity, returns null here, so it never contributes a result.
                    if (CollectionUtils.isEmpty(extIdentitySet) || StringUtils.isEmpty(reqExtIdentity)) {
                        return null;
                    }
                    if (null != extIdentitySet && extIdentitySet.contains(reqExtIdentity)) {
                        pluginExcutedSet.add(Boolean.TRUE);
                        return ext.getDimTypeId(req);
                    }
                }
                return null;
            };
            // 扩展插件入口返回结果
            List<GetDimTypeIdResp> pluginResults = pluginProxy.callReplaceIfPresent(call);
            // If the plugins produce nothing usable, control falls past this block to the bos_org
            // implementation. This also covers an empty identity and the bos_org identity when no
            // plugin claims it.
            if (null != pluginResults && !pluginResults.isEmpty()) {
                // 插件执行过的才返回对应的结果，未执行过的后续将基础的组织的结果返回。
                if (null != pluginExcutedSet && !pluginExcutedSet.isEmpty()) {
                    // Once a plugin has claimed the identity, its first non-null result is
                    // returned; if every result is null, an error is raised instead of falling
                    // back.
                    GetDimTypeIdResp dimTypeIdResp = pluginResults.stream().filter(Objects::nonNull).findFirst().orElse(null);
                    if (null == dimTypeIdResp) {
                        throw new KDBizException(ResManager.loadKDString("业务扩展插件执行结果为null，请检查确认。", "PermCtrlTypeService_1", "bos-mservice-permission", new Object[0]));
                    }
                    return dimTypeIdResp;
                }
                pluginResults.removeIf(x -> null == x);
                if (null != pluginResults && !pluginResults.isEmpty()) {
                    // 返回第一个非空的扩展实现的结果
                    return pluginResults.get(0);
                }
            }
            // 没有扩展插件的结果时，使用默认的组织实现。
            return ((BosOrgPermCtrlTypeExt) PermServiceFactory.getService("BosOrgPermCtrlTypeExt")).getDimTypeId(req);
        } catch (Exception e) {
            log.warn("PermCtrlTypeService.getDimTypeId error.", e);
            // Only the message is carried into the new KDBizException; the original exception is
            // not attached as its cause and survives only in the warning log above.
            throw new KDBizException(e.getMessage());
        }
    }
}
