/*
 * Turns a list of UserParam requests into bos_user dynamic objects and saves them all in one
 * "save" operation. save first loads every user whose request carries a nonzero id in one batch.
 * parseUserParam then copies each request's data map onto either a new object (id 0) or the loaded
 * one, resolving department, superior, post and ID-type references through number-keyed lookups
 * that one UserObjParam caches for the call. A request that cannot be parsed gets an error through
 * UserServiceUtils and is left out. Results are matched back to requests by user id, and the
 * user-type table is cached on the instance across save calls.
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.utils.user.UserUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.UserParam;
import kd.bos.permission.util.UserServiceUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class UserSaveServiceImpl {
	private static Log log = LogFactory.getLog(UserSaveServiceImpl.class);

	private static final String POST = "post";
	//证件类型
	private static final String ID_TYPE = "idtype";
	private static final String BOS_POSITION = "bos_position";
	
	private static final String SOURCES = "sources";

	private List<UserParam> userList;
	/**
	 * 用户类别缓存.
	 */
	private Map<Object, DynamicObject> userTypeMap;

	public UserSaveServiceImpl(List<UserParam> userList) {
		this.userList = userList;
	}

	/**
	 * Returns without running any operation when Utils.isListEmpty reports the list empty, or when
	 * no request produced a user object.
	 */
	public void save() {
		if (Utils.isListEmpty(userList)) {
			return;
		}
		int count = userList.size();
		List<Long> userIds = new ArrayList<>(count);
	
		// Only requests with a nonzero id are preloaded; requests with id 0 become new objects in
		// getUserDynamicObject.
		for(UserParam userParam : userList){
			long id = userParam.getId();
			if(id != 0){
				userIds.add(id);
			}
		}
		// One batch load covers all existing users, so the per-request loop below never queries
		// users by id.
		Map<Long, DynamicObject> userObjMap = getUserFromDatabase(userIds);

		List<DynamicObject> userObjList = new ArrayList<>(count);
		Map<Long, UserParam> userParamMap = new HashMap<>(count);
		ORM orm = ORM.create();
		// Shared by every request in this call, so each distinct department, post, superior or
		// ID-type number is looked up at most once while found, and every created or modified user
		// gets the same timestamps and operator.
		UserObjParam userObjParam = new UserObjParam();
	
		DynamicObject userObj = null; 
		for(UserParam userParam : userList){
			userObj = parseUserParam(userParam, userObjParam, userObjMap, orm);
			if(userObj == null){
				continue;
			}
			userObjList.add(userObj);
			// Keyed by the object's id, which for new users is the generated or custom id. If two
			// requests resolve to the same id, the later request replaces the earlier one here,
			// while both objects stay in the list.
			userParamMap.put(userObj.getLong("id"), userParam);
		}
		
		if(userObjList.isEmpty()){
			return;
		}
		OperateOption operateOption = OperateOption.create();
		Map<String, Object> dataMap;
		// The first request whose data map has a non-null "sources" value sets the option for the
		// whole batch; later values are ignored.
		for(UserParam userParam : userList){
			dataMap = userParam.getDataMap();
			if(dataMap != null && dataMap.get(SOURCES) != null){
				operateOption.setVariableValue(SOURCES, dataMap.get(SOURCES).toString());
				break;
			}
		}
		// The three flags are passed as the string "true".
		operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
		operateOption.setVariableValue("skipCheckDataPermission", String.valueOf(Boolean.TRUE));
		operateOption.setVariableValue("skipCheckSpecialDataPermission", String.valueOf(Boolean.TRUE));
		
		OperationResult opResult = OperationServiceHelper.executeOperate("save", "bos_user", 
				userObjList.toArray(new DynamicObject[userObjList.size()]), 
				operateOption);
		// Hands the operation result and the id-to-request map to UserServiceUtils, which reports
		// the outcome back onto the matching requests.
		UserServiceUtils.genOperationResult(opResult, userParamMap);
	}

	/** 
	 * 解析用户信息，将其转换为BOS用户动态对象的字段信息.
	 * @param userParam 用户变量参数
	 * @param userObjParam 用户动态对象变量
	 * @param userObjMap 用户动态对象与ID的map映射关系
	 * @param orm ORM实例
	 * @return 用户动态对象，信息为空或用户不存在时返回null
	 */
	private DynamicObject parseUserParam(UserParam userParam, UserObjParam userObjParam, Map<Long, DynamicObject> userObjMap, ORM orm) {
		// A missing or empty data map records an error on the request and skips it.
		Map<String, Object> dataMap = userParam.getDataMap();
		if(dataMap == null || dataMap.isEmpty()){
			UserServiceUtils.genErrorMsg(userParam, ResManager.loadKDString("人员信息不能为空", "UserSaveServiceImpl_0", "bos-mservice-permission", new Object[] {}));
			return null;
		}
		DynamicObject userObj = getUserDynamicObject(userParam, userObjMap, orm); 
		if(userObj == null){
			return userObj;
		}
		// Read from the request, not from the object, because getUserDynamicObject has already
		// written a real id onto new objects.
		boolean isAdd = (userParam.getId() == 0); 

		String proName;
		Object proValue;
		// Each key is written to the field of the same name, except the keys handled specially
		// below.
		for(Map.Entry<String,Object> userEntry : dataMap.entrySet()){
			proName = userEntry.getKey();
			proValue = userEntry.getValue();
			//来源参数不写入用户对象
			if(SOURCES.equals(proName)) {
				continue;
			}
			
			if("entryentity".equals(proName)){//用户人事信息
				parseUserPositionParam(userObjParam, userObj, proValue);
			} else if("birthday".equals(proName)){
				// A blank birthday is stored as given; a string such as "1990-05-01" is parsed
				// with the pattern yyyy-MM-dd; any other value, such as a Date, is stored
				// directly.
				if(StringUtils.isBlank(proValue)){
					userObj.set(proName, proValue);
				} else if(proValue instanceof String){
					userObj.set(proName, Utils.strToDate(proValue.toString(), "yyyy-MM-dd"));
				} else {
					userObj.set(proName, proValue);
				}
			} else if (ID_TYPE.equals(proName)) {
				//证件类型
				parseUserIdType(userObjParam, userObj, proValue);
			}  else {
				userObj.set(proName, proValue);
			}
		}
		// Defaults apply only to new users and only where the caller gave no value; enable "1" and
		// status "C" are always forced on creation.
		if(isAdd){
			if(!dataMap.containsKey("usertype")){
				userObj.set("usertype", "1");
			}
			userObj.set("enable", "1");//有效
			userObj.set("status", "C");//已审核
			if(!dataMap.containsKey("startdate")) {
				userObj.set("startdate", userObjParam.getToday());
			}
				
			if(!dataMap.containsKey("enddate")) {
				userObj.set("enddate", userObjParam.getEndDate());
			} 
			userObj.set("creator", userObjParam.getUserId());
			userObj.set("createtime", userObjParam.getCurrentDate());
		} else {
			// Updates only stamp modifier and modify time; creation fields are left as loaded.
			userObj.set("modifier", userObjParam.getUserId());
			userObj.set("modifytime", userObjParam.getCurrentDate());
		}
		// Runs after every field is copied, so user types from the map are in place when they are
		// parsed.
		parseUserType(dataMap, userObj);
		return userObj;
	}
	
	/**
	 * 解析用户证件类型
	 * @param userObjParam
	 * @param userObj
	 * @param proValue
	 */
	private void parseUserIdType(UserObjParam userObjParam, DynamicObject userObj, Object proValue) {
		// Accepts a map with a "number" key, a numeric id as Long, Integer or String (Long.valueOf
		// throws NumberFormatException for a non-numeric string), or a ready DynamicObject. Any
		// other type leaves the field unchanged.
		if(proValue instanceof Map<?,?>){//{"name":"角色21","number":"cust_project_dept"}
			Map<String, Object> idTypeMap = (Map<String, Object>)proValue;
			Object number = idTypeMap.get("number");
			userObj.set(ID_TYPE, getIdTypeDynamicObjectByNumber(userObjParam, number));
		} else if(proValue instanceof Long || proValue instanceof Integer || proValue instanceof String){
			DynamicObject idTypeObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(proValue.toString()), "cts_personal_identity");
			userObj.set(ID_TYPE, idTypeObj);
		} else if(proValue instanceof DynamicObject){
			userObj.set(ID_TYPE, proValue);
		}
	}
	
	/**
	 * 根据证件类型标识查询证件类型动态对象
	 *  @param userObjParam
	 * @param number
	 * @return
	 */
	private DynamicObject getIdTypeDynamicObjectByNumber(
			UserObjParam userObjParam, Object number) {
		// A blank number yields null, which clears the field.
		if(StringUtils.isBlank(number)){
			return null;
		}
		Map<String, DynamicObject> idTypeNumberMap = userObjParam.getIdTypeNumberMap();
		DynamicObject idTypeObj = idTypeNumberMap.get(number.toString());
		if(idTypeObj != null){
			return idTypeObj;
		}
		QFilter numberFilter = new QFilter("number", "=", number);
		QFilter[] filters = new QFilter[] {numberFilter};
		idTypeObj = BusinessDataServiceHelper.loadSingleFromCache("cts_personal_identity", filters);
		// The result is stored whatever it is, but a null entry fails the hit check above, so the
		// same unknown number is queried again next time.
		idTypeNumberMap.put(number.toString(), idTypeObj);
		return idTypeObj;
	}

	/** 
	 * 更新用户类型信息.
	 * @param dataMap 用户参数变量字典表数据
	 * @param userObj 用户动态对象
	 */
	private void parseUserType(Map<String, Object> dataMap, DynamicObject userObj) {
		if(userTypeMap == null){
			userTypeMap = UserUtils.getAllUserType();
		}
		// Copied before UserUtils.parseUserType so it sees the caller's value.
		if(dataMap.containsKey("usertypes")){
			userObj.set("usertypes", dataMap.get("usertypes"));
		}
		UserUtils.parseUserType(userObj, userTypeMap);
	} 
	
	private void parseUserPositionParam(UserObjParam userObjParam, DynamicObject userObj, Object proValue) {
		// Non-list values are ignored, and an empty list leaves the existing position rows
		// untouched.
		if(proValue != null && (proValue instanceof List)){
			List<Map<String, Object>> positionList = (List<Map<String, Object>>)proValue;
			if(positionList.isEmpty()){
				return;
			}
			DynamicObjectCollection posCol = userObj.getDynamicObjectCollection("entryentity");
			
			// A non-empty list replaces every existing position row rather than merging.
			posCol.clear();
			// Main positions get seq 1 and part-time ones get 2, 3, … in list order; for example
			// [main, part, part] gives 1, 2, 3 and [part, main] gives 2, 1.
			int partJobSeq = 2;
			DynamicObjectType entityType = posCol.getDynamicObjectType();
			for(Map<String, Object> posMap : positionList){
				DynamicObject userEntity =  new DynamicObject(entityType);
				
				for(Map.Entry<String,Object> posEntry : posMap.entrySet()){
					String posProName = posEntry.getKey();
					Object posProValue = posEntry.getValue();
					// Blank values are stored as given, skipping the reference lookups below.
					if(StringUtils.isBlank(posProValue)){
						userEntity.set(posProName, posProValue);
						continue;
					}
					if("dpt".equals(posProName)){//岗位所属部门
						parseUserDepartmentParam(userObjParam, userEntity, posProValue);
					} else if("superior".equals(posProName)){//直接上级
						parseUserSuperiorParam(userObjParam, userEntity, posProValue);
					} else if(POST.equals(posProName)){ //岗位
						parseUserPostParam(userObjParam, userEntity, posProValue); 
					} else {
						userEntity.set(posProName, posProValue);
					}
				}
				// Read after all of the row's fields are set, so an "ispartjob" value from the map
				// decides the sequence.
				if(userEntity.getBoolean("ispartjob")){
					userEntity.set("seq", partJobSeq ++);
				} else {
					userEntity.set("seq", 1);
				}
				
				posCol.add(userEntity);
			}
		}	
	}

	private void parseUserPostParam(UserObjParam userObjParam, DynamicObject userEntity, Object posProValue) {
		if(posProValue instanceof Map<?,?>){//{"name":"角色21","number":"cust_project_dept"}
			Map<String, Object> postMap = (Map<String, Object>)posProValue;
			Object number = postMap.get("number");
			userEntity.set(POST, getPostDynamicObjectByNumber(userObjParam, number));
		} else if(posProValue instanceof Long || posProValue instanceof Integer || posProValue instanceof String){
			// Same three accepted forms as the ID type; a non-numeric string fails in
			// Long.valueOf.
			DynamicObject postObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(posProValue.toString()), BOS_POSITION);
			userEntity.set(POST, postObj);
		} else if(posProValue instanceof DynamicObject){
			userEntity.set(POST, posProValue);
		}
	}
	
	/**
	 * 根据岗位number查询岗位对象
	 * @param userObjParam
	 * @param number
	 * @return
	 */
	private DynamicObject getPostDynamicObjectByNumber(
			UserObjParam userObjParam, Object number) {
		// A blank number yields null, which clears the post.
		if(StringUtils.isBlank(number)){
			return null;
		}
		Map<String, DynamicObject> postNumberMap = userObjParam.getPostNumberMap();
		DynamicObject postObj = postNumberMap.get(number.toString());
		if(postObj != null){
			return postObj;
		}
		QFilter numberFilter = new QFilter("number", "=", number);
		QFilter[] filters = new QFilter[] {numberFilter};
		postObj = BusinessDataServiceHelper.loadSingleFromCache(BOS_POSITION, filters);
		// Cached under the number string; a null result is queried again on the next use of that
		// number.
		postNumberMap.put(number.toString(), postObj);
		return postObj;
	}

	private void parseUserSuperiorParam(UserObjParam userObjParam, DynamicObject userEntity, Object posProValue) {
		if(posProValue instanceof Map<?,?>){//{"name":"角色21","number":"cust_project_dept"}
			Map<String, Object> superiorMap = (Map<String, Object>)posProValue;
			Object number = superiorMap.get("number");
			userEntity.set("superior", getUserDynamicObjectByNumber(userObjParam, number));
		} else if(posProValue instanceof Long || posProValue instanceof Integer || posProValue instanceof String){
			// Unlike the department and post handlers, the value is passed to the loader as given
			// rather than converted with Long.valueOf.
			DynamicObject superiorObj = BusinessDataServiceHelper.loadSingleFromCache(posProValue, "bos_user");
			userEntity.set("superior", superiorObj);
		} else if(posProValue instanceof DynamicObject){
			userEntity.set("superior", posProValue);
		}
	}
	
	/**
	 * 根据用户number查询用户对象
	 * @param userObjParam
	 * @param number
	 * @return
	 */
	private DynamicObject getUserDynamicObjectByNumber(
			UserObjParam userObjParam, Object number) {
		// A blank number yields null, which clears the superior.
		if(StringUtils.isBlank(number)){
			return null;
		}
		Map<String, DynamicObject> userNumberMap = userObjParam.getUserNumberMap();
		DynamicObject userObj = userNumberMap.get(number.toString());
		if(userObj != null){
			return userObj;
		}
		QFilter numberFilter = new QFilter("number", "=", number);
		QFilter[] filters = new QFilter[] {numberFilter};
		userObj = BusinessDataServiceHelper.loadSingleFromCache("bos_user", filters);
		// Cached per number for the rest of this save call.
		userNumberMap.put(number.toString(), userObj);
		return userObj;
	}

	private void parseUserDepartmentParam(UserObjParam userObjParam, DynamicObject userEntity, Object posProValue) {
		if(posProValue instanceof Map<?,?>){//{"name":"角色21","number":"cust_project_dept"}
			Map<String, Object> dptMap = (Map<String, Object>)posProValue;
			Object number = dptMap.get("number");
			userEntity.set("dpt", getOrgDynamicObjectByNumber(userObjParam, number));
		} else if(posProValue instanceof Long || posProValue instanceof Integer || posProValue instanceof String){
			// Numeric ids are converted with Long.valueOf before loading the organization.
			DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(posProValue.toString()), "bos_org");
			userEntity.set("dpt", orgObj);
		} else if(posProValue instanceof DynamicObject){
			userEntity.set("dpt", posProValue);
		}
	}
	
	/**
	 * 根据部门number查询部门对象
	 * @param userObjParam
	 * @param number
	 * @return
	 */
	private DynamicObject getOrgDynamicObjectByNumber(
			UserObjParam userObjParam, Object number) {
		// A blank number yields null, which clears the department.
		if(StringUtils.isBlank(number)){
			return null;
		}
		Map<String, DynamicObject> orgNumberMap = userObjParam.getOrgNumberMap();
		DynamicObject orgObj = orgNumberMap.get(number.toString());
		if(orgObj != null){
			return orgObj;
		}
		QFilter numberFilter = new QFilter("number", "=", number);
		QFilter[] filters = new QFilter[] {numberFilter};
		orgObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org", filters);
		// Cached per number; a null result is queried again next time.
		orgNumberMap.put(number.toString(), orgObj);
		return orgObj;
	}

	/** 
	 * 获取人员动态对象，新增时创建，获取到动态对象.
	 * @param userParam 参数变量
	 * @param userObjMap 用户动态表ID集合
	 * @param orm ORM实例
	 * @return 用户动态对象，不存在时返回null
	 */
	private DynamicObject getUserDynamicObject(UserParam userParam, Map<Long, DynamicObject> userObjMap, ORM orm) {
		DynamicObject userObj = null;
		long id = userParam.getId();
		// Id 0 creates a new user, taking the custom id when nonzero and otherwise a new id from
		// orm.genLongId.
		if(id == 0){
			userObj = BusinessDataServiceHelper.newDynamicObject("bos_user");
			long customUserId = userParam.getCustomUserId();
			if (customUserId == 0) {
				id = orm.genLongId("bos_user");
			}
			else {
				id = customUserId;
			}
			
			userObj.set("id", id);
			// New users get sort number 1000000.
			userObj.set("sortnumber", 1000000);//排序
		} else {
			// An id that the batch load did not return records an error with that id and skips the
			// request.
			userObj = userObjMap.get(id);
			if(userObj == null){
				UserServiceUtils.genErrorMsg(userParam,String.format(ResManager.loadKDString("人员信息已不存在，ID：%1$s", "UserSaveServiceImpl_1", "bos-mservice-permission", new Object[] {}), id));
				return null;
			}
		}
		return userObj;
	}

	/** 
	 * 根据用户ID查询数据库用户动态对象.
	 * @param userIds 用户ID集合
	 * @return Map<Long, DynamicObject>
	 */
	private Map<Long, DynamicObject> getUserFromDatabase(List<Long> userIds) {
		int userCount = userIds.size();
		Map<Long, DynamicObject> userObjMap = new HashMap<>(userCount);
		if(userCount == 0){
			return userObjMap;
		}
		
		MainEntityType userType = EntityMetadataCache.getDataEntityType("bos_user");
		// Ids with no stored user are absent from the returned map, which getUserDynamicObject
		// then reports as an error.
		DynamicObject[] dbUserArr = BusinessDataServiceHelper.load(userIds.toArray(new Long[userIds.size()]), userType);
		if(dbUserArr != null){
			for(DynamicObject dbUser : dbUserArr){
				userObjMap.put(dbUser.getLong("id"), dbUser);
			}
		}
		return userObjMap;
	} 
	/**
	 * 用户对象参数变量.
	 *
	 */
	private static class UserObjParam {
		//缓存部门、人员、岗位等对象，以number为key缓存数据
		private final Date today = Utils.getDate(0);
		/**
		 * These values are captured once when the object is built, so every user in one save call
		 * shares the same timestamps.
		 */
		private final Date currentDate = Calendar.getInstance().getTime();
		private final Date endDate = Utils.getEndDate();
		/**
		 * The id of the user in the current request context, written as creator or modifier.
		 */
		private final String userId = RequestContext.get().getUserId();
		/**
		 * Caches keyed by number string; values can be null for numbers that were not found.
		 */
		private Map<String, DynamicObject> orgNumberMap = new HashMap<>();
		private Map<String, DynamicObject> userNumberMap = new HashMap<>();
		private Map<String, DynamicObject> postNumberMap = new HashMap<>();
		//证件类型
		private Map<String, DynamicObject> idTypeNumberMap = new HashMap<>();
		
		public Date getToday() {
			return today;
		}
		public Date getCurrentDate() {
			return currentDate;
		}
		public Date getEndDate() {
			return endDate;
		}
		public String getUserId() {
			return userId;
		}
		public Map<String, DynamicObject> getOrgNumberMap() {
			return orgNumberMap;
		}
		public Map<String, DynamicObject> getUserNumberMap() {
			return userNumberMap;
		}
		public Map<String, DynamicObject> getPostNumberMap() {
			return postNumberMap;
		}
		public Map<String, DynamicObject> getIdTypeNumberMap() {
			return idTypeNumberMap;
		}
		public void setUserNumberMap(Map<String, DynamicObject> userNumberMap) {
			this.userNumberMap = userNumberMap;
		}
		
	}
	
}
