package kd.scm.mal.common.ecmessage.msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.mal.common.service.EcOrderAutoReceiveService;
import kd.scm.mal.common.service.impl.EcOrderAutoReceiveServiceImpl;

import net.sf.json.JSONObject;

/**
 * 电商平台消息处理器基类：平台消息（pbd_ecmessage，msgtype 消息类型、result 消息内容 JSON）由消息消费者交给 doExcute 处理
 */
public abstract class AbstractMessageHandler {

	private static final Log logger = LogFactory.getLog(AbstractMessageHandler.class);

	/**
	 * 处理一批消息
	 *
	 * @param messageDyos 平台消息
	 * @return true 全部处理成功；false 处理器已自行累加重试次数或更改消费状态
	 */
	public abstract boolean doExcute(DynamicObject[] messageDyos);

	/**
	 * 取指定类型消息内容中某个键的值（去重、去空）
	 *
	 * @param messageDyos 平台消息
	 * @param msgType 消息类型
	 * @param jsonKey 消息内容的键
	 * @return 值列表
	 */
	protected List<String> getKeyList(DynamicObject[] messageDyos, String msgType, String jsonKey) {
		// Messages of other types are skipped. Blank values and repeats are dropped, and
		// first-seen order is kept.
		List<String> res = new ArrayList<>(messageDyos.length);
		for (DynamicObject dyo : messageDyos) {
			if (StringUtils.equals(dyo.getString("msgtype"), msgType)) {
				// Each result must be JSON object text; fromObject throws otherwise, which stops
				// the whole batch.
				String val = JSONObject.fromObject(dyo.getString("result")).optString(jsonKey);
				if (StringUtils.isNotBlank(val) && !res.contains(val)) {
					res.add(val);
				}
			}
		}
		return res;
	}

	/**
	 * 取指定类型消息内容中的键值对
	 *
	 * @param messageDyos 平台消息
	 * @param msgType 消息类型
	 * @param keyField 作为键的内容字段
	 * @param valField 作为值的内容字段
	 * @return 键 -> 值
	 */
	protected Map<String, String> getKeyMap(DynamicObject[] messageDyos, String msgType, String keyField, String valField) {
		Map<String, String> res = new HashMap<>(messageDyos.length);
		for (DynamicObject dyo : messageDyos) {
			if (StringUtils.equals(dyo.getString("msgtype"), msgType)) {
				JSONObject json = JSONObject.fromObject(dyo.getString("result"));
				String key = json.optString(keyField);
				if (StringUtils.isNotBlank(key)) {
					// When a key repeats, the last message wins. A missing value field yields an
					// empty string from optString.
					res.put(key, json.optString(valField));
				}
			}
		}
		return res;
	}

	/**
	 * 累加消息的重试次数并保存
	 *
	 * @param messageDyos 平台消息
	 * @param handlerName 处理失败的处理器
	 */
	protected void addRetryTimes(DynamicObject[] messageDyos, String handlerName) {
		for (DynamicObject dyo : messageDyos) {
			// Every message passed in is counted, so callers decide which ones to pass.
			dyo.set("retrytimes", dyo.getInt("retrytimes") + 1);
		}
		SaveServiceHelper.save(messageDyos);
		logger.info("@@@" + handlerName + "未处理的消息累加重试次数：" + messageDyos.length);
	}

	/**
	 * 将消息标记为已消费并保存
	 *
	 * @param messageDyos 平台消息
	 */
	protected void changeConsumeStatus(DynamicObject[] messageDyos) {
		for (DynamicObject dyo : messageDyos) {
			// Consumed messages are only flagged and saved, not removed.
			dyo.set("consumed", Boolean.TRUE);
		}
		SaveServiceHelper.save(messageDyos);
	}

	/**
	 * 处理失败的消息
	 *
	 * @param successKeys 处理成功的键
	 * @param msgMap 键 -> 消息
	 * @return 键不在成功之列的消息
	 */
	protected DynamicObject[] getFailedMessageDyo(Set<String> successKeys, Map<String, DynamicObject> msgMap) {
		// A message whose key is not in successKeys counts as failed. The map holds one message
		// per key.
		return filterMessageDyo(successKeys, msgMap, false);
	}

	/**
	 * 处理成功的消息
	 *
	 * @param successKeys 处理成功的键
	 * @param msgMap 键 -> 消息
	 * @return 键在成功之列的消息
	 */
	protected DynamicObject[] getSuccessMessageDyo(Set<String> successKeys, Map<String, DynamicObject> msgMap) {
		return filterMessageDyo(successKeys, msgMap, true);
	}

	private DynamicObject[] filterMessageDyo(Set<String> successKeys, Map<String, DynamicObject> msgMap, boolean success) {
		List<DynamicObject> res = new ArrayList<>(msgMap.size());
		for (Map.Entry<String, DynamicObject> entry : msgMap.entrySet()) {
			// Comparing membership with the flag lets one loop serve both the success and the
			// failure filters.
			if (successKeys.contains(entry.getKey()) == success) {
				res.add(entry.getValue());
			}
		}
		return res.toArray(new DynamicObject[0]);
	}

	/**
	 * 电商订单自动收货服务：电商订单下推的采购订单由采购订单收货服务确认收货
	 *
	 * @param purOrders 已发货电商订单的采购订单（可为空）
	 * @return 自动收货服务
	 */
	protected EcOrderAutoReceiveService getEcOrderAutoReceiveService(DynamicObject[] purOrders) {
		// A new instance is returned on each call.
		return new EcOrderAutoReceiveServiceImpl();
	}
}
