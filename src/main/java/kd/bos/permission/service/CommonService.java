/*
 * Guards and dispatches permission operations. It checks request beans with bean validation and
 * turns violations into exceptions, checks the current user's right on an entity permission item,
 * and routes save and delete hooks to IPermExt plugins chosen by extension identity. It also runs
 * an entity operation with an OperateOption built from the request. The methods share no state
 * beyond the logger, and each plugin method creates its own PluginProxy per call. The check hooks
 * return PermCheckResp and fail when an identity is given but nothing answers, while the action
 * hooks return PermResult and fall back to ok.
 */
package kd.bos.permission.service;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginCall;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.service.custom.validation.ValidatorUtil;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.CommonReq;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.bat.PermCheckReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class CommonService {

	/**
	 * Used only by the plugin dispatch methods to record exceptions they catch before turning them
	 * into failing results.
	 */
	private static final Log log = LogFactory.getLog(CommonService.class);


	/**
	 * Looked up through ServiceFactory on every call instead of being held in a field.
	 */
	private static PermissionService getPermissionService() {
		return ServiceFactory.getService(PermissionService.class);
	}

	/**
	 * Validates req against the given bean-validation groups and throws a RuntimeException listing
	 * every violation. The message starts with the calling method's name, so callers need no extra
	 * context.
	 */
	public <T> void commonValidate(T req, Class<?>... groups) {
		// In Thread.getStackTrace, index 0 is getStackTrace itself and index 1 is this method, so
		// index 2 is the method that called commonValidate.
		String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();

		StringBuilder msg = new StringBuilder();
		msg.append(methodName).append(".");

		Set<ConstraintViolation<T>> constraintViolations = ValidatorUtil.validate(req, groups);
		if (!constraintViolations.isEmpty()) {
			for (ConstraintViolation<T> constraint : constraintViolations) {
				// Each node of the violating property's path is written with a trailing dot, so a
				// nested property reads as a dotted path.
				constraint.getPropertyPath().forEach(x -> msg.append(x).append("."));

				msg.append(constraint.getMessage()).append(";");
			}

			// Drops the last ';' before closing the message. For example, caller "save" with a
			// single violation on "userId" saying "must not be null" gives "save.userId.must not
			// be null。".
			msg.deleteCharAt(msg.length() - 1).append("。");

			throw new RuntimeException(msg.toString());
		}
	}

	/**
	 * 检查权限
	 */
	public <T> void checkPerm(String entityNum, String permItemId, T req) {
		// Same caller lookup as in commonValidate, used to prefix the denial message.
		String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();

		StringBuilder msg = new StringBuilder();
		msg.append(methodName).append('.');

		// req must be a CommonReq, or a ClassCastException is thrown before any permission check
		// runs.
		CommonReq commonReq = (CommonReq) req;
		PermissionService permissionService = getPermissionService();
		// Checks the current request user against the app given by the request's check-perm app
		// id, for the entity and permission item passed in.
		boolean checkPermission = permissionService.checkPermission(RequestContext.get().getCurrUserId(),
				commonReq.getCheckPermAppId(), entityNum, permItemId);
		if (!checkPermission) {
			// The localized message is filled with the form caption of entityNum and the display
			// name of permItemId, and ends with ';' after the caller prefix.
			msg.append(String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。",
					"CommonService_0", "bos-mservice-permission", new Object[0]),
					FormMetadataCache.getFormConfig(entityNum).getCaption().toString(),
					PermItemHelper.getPermItemNameById(permItemId))).append(';');

			throw new RuntimeException(msg.toString());
		}
	}

	/**
	 * Runs the beforeSaveCheck of the IPermExt plugin whose extension identity equals the
	 * request's. With no identity, the result is a passing check (true). With an identity but no
	 * non-null plugin result, or when an exception is caught and logged, the check fails (false).
	 */
	public PermCheckResp beforeSaveCheckExt(PermBeforeSaveCheckReq req) {
		try {
			String reqExtIdentity = req.getExtIdentity();

			if (StringUtils.isNotEmpty(reqExtIdentity)) {
				PluginProxy<IPermExt> pluginProxy = PluginProxy.create(null, IPermExt.class,
						"kd.bos.permission.api.ext.IPermExt", null);

				// Called for each plugin. Only a plugin whose identity equals the request's
				// identity answers, and every other plugin yields null. Objects.equals keeps a
				// plugin with a null identity from throwing.
				PluginCall<IPermExt, PermCheckResp> call = p -> {
					if (p != null) {
						String extIdentity = p.getExtIdentity();
						if (Objects.equals(extIdentity, reqExtIdentity)) {
							return p.beforeSaveCheck(req);
						}
					}
					return null;
				};

				// Collects what the lambda returned for the plugins the proxy invoked, including
				// nulls from plugins that did not match.
				List<PermCheckResp> pluginResults = pluginProxy.callReplaceIfPresent(call);

				// An identity was given but no plugin answered, so the check fails with empty
				// maps.
				if(null == pluginResults || pluginResults.isEmpty()) {
					return new PermCheckResp(false, new HashMap<>(1), new HashMap<>(1),
							new HashMap<>(1));
				}
				
				// Removes, in place, the nulls produced by plugins that did not match, so that
				// only real answers remain.
				pluginResults.removeIf(x -> null == x);
				if(null == pluginResults || pluginResults.isEmpty()) {
					return new PermCheckResp(false, new HashMap<>(1), new HashMap<>(1),
							new HashMap<>(1));
				}
				
				// When several plugins share the identity, the first remaining answer in list
				// order is used.
				return pluginResults.get(0);
			}
		} catch (Exception e) {
			log.error("CommonService.beforeSaveCheckExt error.", e);
			return new PermCheckResp(false, new HashMap<>(1), new HashMap<>(1),
					new HashMap<>(1));
		}

		// Reached only when the request carries no extension identity.
		return new PermCheckResp(true, new HashMap<>(1), new HashMap<>(1),
				new HashMap<>(1));
	}

	/**
	 * Delegates save to the matching IPermExt plugin. It returns ok when no identity is given or no
	 * plugin matches, and fails with the message of an exception that is caught and logged.
	 */
	public PermResult saveExt(PermOperationReq req) {
		try {
			String reqExtIdentity = req.getExtIdentity();
			if (StringUtils.isNotEmpty(reqExtIdentity)) {
				PluginProxy<IPermExt> pluginProxy = PluginProxy.create(null, IPermExt.class,
						"kd.bos.permission.api.ext.IPermExt", null);

				PluginCall<IPermExt, PermResult> call = p -> {
					if (p != null) {
						String extIdentity = p.getExtIdentity();
						if (Objects.equals(extIdentity, reqExtIdentity)) {
							return p.save(req);
						}
					}
					return null;
				};

				List<PermResult> pluginResults = pluginProxy.callReplaceIfPresent(call);

				// Unlike the check hooks, an identity with no answering plugin counts as success
				// here.
				if(null == pluginResults || pluginResults.isEmpty()) {
					return PermResult.ok();
				}
				
				pluginResults.removeIf(x -> null == x);
				if(null == pluginResults || pluginResults.isEmpty()) {
					return PermResult.ok();
				}
				return pluginResults.get(0);
			}
		} catch (Exception e) {
			log.error("CommonService.saveExt error.", e);
			// The failure carries the exception's message, which is null for exceptions created
			// without one.
			return PermResult.fail(e.getMessage());
		}
		return PermResult.ok();
	}

	/**
	 * Same dispatch as saveExt, but calls afterMainEntitySave on the matching plugin. Every
	 * no-match path returns ok, an error fails.
	 */
	public PermResult afterMainEntitySaveExt(PermOperationReq req) {
		try {
			String reqExtIdentity = req.getExtIdentity();
			if (StringUtils.isNotEmpty(reqExtIdentity)) {
				PluginProxy<IPermExt> pluginProxy = PluginProxy.create(null, IPermExt.class,
						"kd.bos.permission.api.ext.IPermExt", null);

				PluginCall<IPermExt, PermResult> call = p -> {
					if (p != null) {
						String extIdentity = p.getExtIdentity();
						if (Objects.equals(extIdentity, reqExtIdentity)) {
							return p.afterMainEntitySave(req);
						}
					}
					return null;
				};

				List<PermResult> pluginResults = pluginProxy.callReplaceIfPresent(call);

				if(null == pluginResults || pluginResults.isEmpty()) {
					return PermResult.ok();
				}
				
				pluginResults.removeIf(x -> null == x);
				if(null == pluginResults || pluginResults.isEmpty()) {
					return PermResult.ok();
				}
				return pluginResults.get(0);
			}
		} catch (Exception e) {
			log.error("CommonService.afterMainEntitySaveExt error.", e);
			return PermResult.fail(e.getMessage());
		}
		return PermResult.ok();
	}

	/**
	 * Same rules as beforeSaveCheckExt: no identity passes, while a given identity with no
	 * matching result, or a caught exception, fails.
	 */
	public PermCheckResp beforeDelCheckExt(PermCheckReq req) {
		try {
			String reqExtIdentity = req.getExtIdentity();

			if (StringUtils.isNotEmpty(reqExtIdentity)) {
				PluginProxy<IPermExt> pluginProxy = PluginProxy.create(null, IPermExt.class,
						"kd.bos.permission.api.ext.IPermExt", null);

				PluginCall<IPermExt, PermCheckResp> call = p -> {
					if (p != null) {
						String extIdentity = p.getExtIdentity();
						if (Objects.equals(extIdentity, reqExtIdentity)) {
							// Only the plugin matching the request's identity is asked to vet the
							// delete.
							return p.beforeDelCheck(req);
						}
					}
					return null;
				};

				List<PermCheckResp> pluginResults = pluginProxy.callReplaceIfPresent(call);

				// As in beforeSaveCheckExt, a given identity with no answering plugin makes the
				// delete check fail.
				if(null == pluginResults || pluginResults.isEmpty()) {
					return new PermCheckResp(false, new HashMap<>(1), new HashMap<>(1),
							new HashMap<>(1));
				}
				
				pluginResults.removeIf(x -> null == x);
				if(null == pluginResults || pluginResults.isEmpty()) {
					return new PermCheckResp(false, new HashMap<>(1), new HashMap<>(1),
							new HashMap<>(1));
				}
				return pluginResults.get(0);
			}
		} catch (Exception e) {
			log.error("CommonService.beforeDelCheckExt error.", e);
			return new PermCheckResp(false, new HashMap<>(1), new HashMap<>(1),
					new HashMap<>(1));
		}

		return new PermCheckResp(true, new HashMap<>(1), new HashMap<>(1),
				new HashMap<>(1));
	}

	/**
	 * Delegates delete to the matching IPermExt plugin. No identity or no match return ok, a caught
	 * exception fails.
	 */
	public PermResult delExt(PermOperationReq req) {
		try {
			String reqExtIdentity = req.getExtIdentity();
			if (StringUtils.isNotEmpty(reqExtIdentity)) {
				PluginProxy<IPermExt> pluginProxy = PluginProxy.create(null, IPermExt.class,
						"kd.bos.permission.api.ext.IPermExt", null);

				PluginCall<IPermExt, PermResult> call = p -> {
					if (p != null) {
						String extIdentity = p.getExtIdentity();
						if (Objects.equals(extIdentity, reqExtIdentity)) {
							// Delete is delegated to the matching plugin only, and its result is
							// returned as it stands.
							return p.del(req);
						}
					}
					return null;
				};

				List<PermResult> pluginResults = pluginProxy.callReplaceIfPresent(call);

				if(null == pluginResults || pluginResults.isEmpty()) {
					return PermResult.ok();
				}

				pluginResults.removeIf(x -> null == x);
				if(null == pluginResults || pluginResults.isEmpty()) {
					return PermResult.ok();
				}
				
				return pluginResults.get(0);
			}
		} catch (Exception e) {
			log.error("CommonService.delExt error.", e);
			return PermResult.fail(e.getMessage());
		}
		return PermResult.ok();
	}

	/**
	 * Delegates afterDel to the matching plugin, with the same ok fallbacks and failure as delExt.
	 */
	public PermResult afterDelExt(PermOperationReq req) {
		try {
			String reqExtIdentity = req.getExtIdentity();
			if (StringUtils.isNotEmpty(reqExtIdentity)) {
				PluginProxy<IPermExt> pluginProxy = PluginProxy.create(null, IPermExt.class,
						"kd.bos.permission.api.ext.IPermExt", null);

				PluginCall<IPermExt, PermResult> call = p -> {
					if (p != null) {
						String extIdentity = p.getExtIdentity();
						if (Objects.equals(extIdentity, reqExtIdentity)) {
							// Called after the delete on the plugin matching the identity. A
							// plugin with no match is skipped by the null return.
							return p.afterDel(req);
						}
					}
					return null;
				};

				List<PermResult> pluginResults = pluginProxy.callReplaceIfPresent(call);

				if(null == pluginResults || pluginResults.isEmpty()) {
					return PermResult.ok();
				}
				
				pluginResults.removeIf(x -> null == x);
				if(null == pluginResults || pluginResults.isEmpty()) {
					return PermResult.ok();
				}
				return pluginResults.get(0);
			}
		} catch (Exception e) {
			log.error("CommonService.afterDelExt error.", e);
			return PermResult.fail(e.getMessage());
		}
		return PermResult.ok();
	}

	/**
	 * Static, unlike the other methods. The option is built only when the request carries none. A
	 * supplied option is used as it is, so the request's log and flag fields are then ignored.
	 */
	public static PermResult genOperateOptionAndExec(PermOperationReq req) {
		String curAppNum = req.getCurAppNum();
		String curFormNum = req.getCurFormNum();
		String operEntnum = req.getOperEntnum();
		String operationKey = req.getOperationKey();
		DynamicObject[] dynArr = req.getDataEntities();
		PermLogReq permLogReq = req.getPermLogReq();
		String defaultPermLogBusiType = req.getPermLogBusiType();
		String defaultPermlogOp = req.getPermLogOp();
		String defaultPermlogOpbtn = req.getPermLogOpbtn();
		String permlogInterfacemethod = req.getPermLogInterfaceMethod();
		Boolean entSavePermlog = req.getEntSavePermlog();
		String needClearAllCache = req.getNeedClearAllCache();
		String alreadyCheckBusiParam = req.getAlreadyCheckBusiParam();
		String doDelExcessData = req.getDoDelExcessData();
		OperateOption option = req.getOption();

		if (null == option) {
			option = OperateOption.create();

			// All option variables are strings. Flags use "1" for on and "0" for off.
			option.setVariableValue("PERM_ENABLE_ENTITY_OPERSERVICE", "1");
			// A missing flag defaults to logging on: null gives "1", TRUE gives "1" and FALSE
			// gives "0".
			option.setVariableValue("ENTSAVE_PERMLOG",
					null == entSavePermlog ? "1" : entSavePermlog.booleanValue() ? "1" : "0");
			option.setVariableValue("canSavePermAdmGroupIdSet_useThreadCache", "0");
			// These three flags are passed through unchanged from the request, including when they
			// are null.
			option.setVariableValue("NEED_CLEARALLCACHE", needClearAllCache);
			option.setVariableValue("ALREADY_CHECKBUSIPARAM", alreadyCheckBusiParam);
			option.setVariableValue("DO_DELEXCESSDATA", doDelExcessData);

			// Each permlog value prefers a non-empty value from permLogReq and otherwise falls
			// back to the request's own default. For example, a busiType of "" with a default of
			// "X" stores "X".
			option.setVariableValue("permlog_busitype", (null != permLogReq && !StringUtils.isEmpty(permLogReq.getBusiType()))
					? permLogReq.getBusiType() : defaultPermLogBusiType);
			option.setVariableValue("permlog_op", (null != permLogReq && !StringUtils.isEmpty(permLogReq.getOp()))
					? permLogReq.getOp() : defaultPermlogOp);
			option.setVariableValue("permlog_opbtn", (null != permLogReq && !StringUtils.isEmpty(permLogReq.getOpbtn()))
					? permLogReq.getOpbtn() : defaultPermlogOpbtn);
			option.setVariableValue("permlog_interfacemethod",
					(null != permLogReq && !StringUtils.isEmpty(permLogReq.getInterfaceMethod()))
							? permLogReq.getInterfaceMethod()
							: permlogInterfacemethod);
			option.setVariableValue("permlog_formnum", curFormNum);
			option.setVariableValue("currbizappid", curAppNum);
		}

		// Runs operationKey on the entity operEntnum over the request's data entities, with the
		// chosen option.
		OperationResult operationResult = OperationServiceHelper.executeOperate(operationKey, operEntnum, dynArr, option);
		// 执行操作没成功，即存在失败或校验不通过
		if (!operationResult.isSuccess()) {
			List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();

			// 含自定义错误信息
			if (null != allErrorOrValidateInfo && !allErrorOrValidateInfo.isEmpty()) {
				// The detail messages are joined with CRLF. For example, two infos with messages
				// "A" and "B" give "A\r\nB".
				List<String> errorMessages = allErrorOrValidateInfo.stream().map(x -> x.getMessage())
						.collect(Collectors.toList());

				return PermResult.fail(String.join("\r\n", errorMessages));
			}

			// Otherwise the summary message; a failure that reports none still fails, with an empty
			// message.
			String message = operationResult.getMessage();
			return PermResult.fail(message);
		}

		return PermResult.ok();
	}

}
