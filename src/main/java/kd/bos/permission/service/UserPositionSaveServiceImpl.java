/*
 * Saves a batch of Position models as bos_position records through the platform save operation.
 * save gathers existing position ids, department ids and superior ids, loads the matching records,
 * and hands them to getPositionObjList. That method reuses a loaded record or builds a new one
 * with a generated or given id, then fills it through parsePosition. Superior links may point to
 * positions in the same batch, so each built record joins the superior map as it is made, and
 * forward references are linked after the loop. An empty input comes back as a failed
 * OperationResult from addErrorMsg rather than an exception.
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.utils.BaseUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.model.Position;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class UserPositionSaveServiceImpl {

    private static final String BOS_POSITION = "bos_position";
    private static final String SUPERIOR_POSITION = "superiorposition";
    /**
     * Read twice in the same pass order: first by save to count ids and then by
     * getPositionObjList. The count of zero ids from the first pass sizes the id batch used in the
     * second.
     */
    private final List<Position> addOrUpdatePositionList;

    public UserPositionSaveServiceImpl(List<Position> addOrUpdatePositionList) {
        this.addOrUpdatePositionList = addOrUpdatePositionList;
    }

    public OperationResult save() {
        if (CollectionUtils.isEmpty(addOrUpdatePositionList)) {
            return addErrorMsg(ResManager.loadKDString("入参为空或者null。",
                    "UserPositionSaveServiceImpl_0", "bos-mservice-permission", new Object[0]));
        }

        int count = addOrUpdatePositionList.size();

        List<Long> positionIdsList = new ArrayList<>(count);
        List<Long> dptIdsList = new ArrayList<>(count);
        List<Long> supPositionIdsList = new ArrayList<>(count);

        // Positions with id 0 are new, and their count sizes the single batch of generated ids. A
        // department or superior id of 0 means unset, and such ids are not loaded.
        int createIdCount = 0;
        for (Position position : addOrUpdatePositionList) {
            long id = position.getId();
            if (id != 0L) {
                positionIdsList.add(id);
            } else {
                createIdCount++;
            }
            long dptId = position.getDptId();
            if (dptId != 0L) {
                dptIdsList.add(dptId);
            }
            long spId = position.getSuperiorPositionId();
            if (spId != 0L) {
                supPositionIdsList.add(spId);
            }
        }

        // A nonzero id with no stored record is missing from this map and is later created as new
        // with that same id.
        Map<Long, DynamicObject> positionObjMap = getPositionFromDatabase(positionIdsList);

        Map<Object, DynamicObject> dptObjMap = getFromDatabase(dptIdsList, "dpt");

        // Starts with the stored superiors and gains every batch position as it is built, keyed by
        // id.
        Map<Object, DynamicObject> supPositionObjMap = getFromDatabase(supPositionIdsList, SUPERIOR_POSITION);

        List<DynamicObject> positionObjList = new ArrayList<>(count);
        getPositionObjList(positionObjMap, dptObjMap, supPositionObjMap, createIdCount, positionObjList);

        // 需要保存的岗位集合
        if (supPositionObjMap.isEmpty()) {
            return addErrorMsg(ResManager.loadKDString("需要保存的岗位集合为空。", "UserPositionSaveServiceImpl_1",
                    "bos-mservice-permission", new Object[0]));
        }

        OperateOption operateOption = BaseUtils.getOperateOption(true);
        // The save operation's own result, with any errors it reports, is returned as it is.
        return OperationServiceHelper.executeOperate("save", BOS_POSITION, positionObjList.toArray(new DynamicObject[0]), operateOption);
    }


    /**
     * Loads stored positions with the full bos_position metadata and keys them by id. An empty
     * list skips the load; ids with no record are simply absent.
     */
    private Map<Long, DynamicObject> getPositionFromDatabase(List<Long> positionIdsList) {
        int positionCount = positionIdsList.size();
        Map<Long, DynamicObject> positionObjMap = new HashMap<>(positionCount);
        if (positionCount == 0) {
            return positionObjMap;
        }
        MainEntityType positionType = EntityMetadataCache.getDataEntityType(BOS_POSITION);
        DynamicObject[] dbPositionArr = BusinessDataServiceHelper.load(positionIdsList.toArray(new Long[0]), positionType);
        if (dbPositionArr != null) {
            for (DynamicObject dbPosition : dbPositionArr) {
                positionObjMap.put(dbPosition.getLong("id"), dbPosition);
            }
        }
        return positionObjMap;
    }

    /**
     * type names a basedata property of bos_position, dpt or superiorposition. Its referenced type
     * decides which entity is loaded from cache, and the records come back keyed by primary key.
     */
    private Map<Object, DynamicObject> getFromDatabase(List<Long> idsList, String type) {
        int count = idsList.size();
        if (count == 0) {
            return new HashMap<>(0);
        }
        BasedataProp typeProp = (BasedataProp) EntityMetadataCache.getDataEntityType(BOS_POSITION).getProperty(type);

        return BusinessDataServiceHelper.loadFromCache(idsList.toArray(), (DynamicObjectType) typeProp.getComplexType());
    }


    /**
     * Each position is put into supPositionObjMap right after it is parsed. A superior listed
     * earlier in the batch is linked directly. A superior listed later is parked in
     * supPositionIsNullMap and linked after the loop.
     */
    private void getPositionObjList(Map<Long, DynamicObject> positionObjMap,
                                       Map<Object, DynamicObject> dptObjMap,
                                       Map<Object, DynamicObject> supPositionObjMap,
                                       int createIdCount,
                                       List<DynamicObject> positionObjList) {
        ORM orm = ORM.create();
        // When nothing is new, the zero-length array stays and no ids are generated.
        long[] newIds = new long[createIdCount];
        if (createIdCount != 0) {
            newIds = orm.genLongIds(BOS_POSITION, createIdCount);
        }
        // Each waiting position with the id of its superior.
        Map<DynamicObject, Long> supPositionIsNullMap = new HashMap<>(createIdCount);
        for (Position position : addOrUpdatePositionList) {
            long id = position.getId();
            DynamicObject positionObj = positionObjMap.get(id);
            if (positionObj == null) {
                positionObj = BusinessDataServiceHelper.newDynamicObject(BOS_POSITION);
                if (id == 0L) {
                    // Counts down so new positions take ids from the end of the batch. With 3 new
                    // positions, the first gets newIds[2], the next newIds[1] and the last
                    // newIds[0].
                    createIdCount--;
                    id = getId(createIdCount, orm, newIds);
                }
                positionObj.set("id", id);
                // Enable and status C are set only on new records; a loaded record keeps its
                // stored values.
                positionObj.set("enable", position.isEnable() ? "1" : "0");
                positionObj.set("status", "C");
            }
            parsePosition(position, positionObj, dptObjMap, supPositionObjMap, supPositionIsNullMap);
            // Registering after parsing lets later positions in the batch name this one as
            // superior, and lets parked references resolve after the loop.
            supPositionObjMap.put(id, positionObj);
            positionObjList.add(positionObj);
        }
        if (CollectionUtils.isEmpty(supPositionIsNullMap)) {
            return;
        }
        for (Map.Entry<DynamicObject, Long> entry : supPositionIsNullMap.entrySet()) {
            long supId = entry.getValue();
            // A superior found neither in storage nor in the batch gives null here, so the field
            // is set to null.
            DynamicObject supPosition = supPositionObjMap.get(supId);
            DynamicObject position = entry.getKey();
            if (position == null) {
                continue;
            }
            position.set(SUPERIOR_POSITION, supPosition);
        }
    }

    /**
     * A negative index means the batch is used up, so a single id is generated instead.
     */
    private long getId(int createIdCount, ORM orm, long[] newIds) {
        long id;
        if (createIdCount < 0) {
            id = orm.genLongId(BOS_POSITION);
        } else {
            id = newIds[createIdCount];
        }
        return id;
    }

    /**
     * Only a non-blank number or name and a non-null main flag or remarks overwrite the record, so
     * on update omitted fields keep their loaded values. A department id not found in dptObjMap
     * sets the field to null.
     */
    private void parsePosition(Position position,
                               DynamicObject positionObj,
                               Map<Object, DynamicObject> dptObjMap,
                               Map<Object, DynamicObject> supPositionObjMap,
                               Map<DynamicObject, Long> supPositionIsNullMap) {
        String number = position.getNumber();
        if (StringUtils.isNotBlank(number)) {
            positionObj.set("number", number);
        }
        ILocaleString name = position.getName();
        if (StringUtils.isNotBlank(name)) {
            positionObj.set("name", name);
        }
        long dptId = position.getDptId();
        if (dptId != 0L) {
            DynamicObject dptObj = dptObjMap.get(dptId);
            positionObj.set("dpt", dptObj);
        }
        long superiorPositionId = position.getSuperiorPositionId();
        if (superiorPositionId != 0L) {
            // The shared map holds stored superiors plus the positions built earlier in the batch;
            // anything else is parked for the pass after the loop.
            DynamicObject superiorPositionObj = supPositionObjMap.get(superiorPositionId);
            if (superiorPositionObj == null) {
                supPositionIsNullMap.put(positionObj, superiorPositionId);
            } else {
                positionObj.set(SUPERIOR_POSITION, superiorPositionObj);
            }
        }
        Boolean isMainPosition = position.isMainPosition();
        if (isMainPosition != null) {
            positionObj.set("ismainposition", isMainPosition);
        }
        ILocaleString remarks = position.getRemarks();
        if (remarks != null) {
            positionObj.set("remarks", remarks);
        }
    }

    /**
     * Builds a failed result whose only error entry carries msg, so callers get the same shape as
     * from a failed save.
     */
    private OperationResult addErrorMsg(String msg) {
        OperationResult operationResult = new OperationResult();
        operationResult.setSuccess(false);
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setMessage(msg);
        operationResult.getAllErrorInfo().add(operateErrorInfo);
        return operationResult;
    }
}
