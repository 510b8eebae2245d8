/*
 * Validates and stores the points rules of a store, and reorders or soft-removes them. create and
 * update first check the required ids and name, then use checkEvent to confirm that the rule's
 * event exists in the same store. They fill defaults and run verifyRule, which branches on
 * triggerType to check the pairing of pointMode, pointValue and conditionJson. sort rewrites
 * priority from list position, and delete stamps DELETED before delegating removal. Every writing
 * method runs in a transaction on the timiServerTransactionManager.
 */
package com.quameria.api.modules.gao.service.implement;

import com.fasterxml.jackson.databind.JsonNode;
import com.quameria.api.modules.gao.entity.GaoEvent;
import com.quameria.api.modules.gao.entity.GaoPointRule;
import com.quameria.api.modules.gao.mapper.GaoPointRuleMapper;
import com.quameria.api.modules.gao.service.GaoEventService;
import com.quameria.api.modules.gao.service.GaoPointRuleService;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.entity.UUIDEntity;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 会员 · 积分规则服务实现
 * <p>
 * 规则配置必须同时满足事件、触发方式和积分计算方式：
 * <ul>
 *   <li>FIXED：登记即加分</li>
 *   <li>SOURCE_VALUE：登记数值即积分值，可选区间限定</li>
 *   <li>TIER：按来源事件数值分档积分</li>
 *   <li>规则使用 priority 和 exclusive 处理命中顺序与同轮互斥</li>
 * </ul>
 *
 * <p>
 * 该类只维护规则配置本身的合法性，不负责积分计算、流水写入和会员积分扣减。
 */
@Service
@RequiredArgsConstructor
public class GaoPointRuleServiceImplement extends AbstractEntityService<GaoPointRule, String> implements GaoPointRuleService {

    /**
     * Upper bound on the length of the tiers array accepted by verifyTierCondition.
     */
    private static final int MAX_TIER_COUNT = 100;

    private final GaoPointRuleMapper mapper;
    private final GaoEventService eventService;

    @Override
    protected BaseMapper<GaoPointRule, String> mapper() {
        return mapper;
    }

    @Override
    public List<GaoPointRule> listActive(String storeId, String eventId, long now) {
        // Both ids must be present; now is passed unchanged to the mapper query.
        TimiException.required(storeId, "not found storeId");
        TimiException.required(eventId, "not found eventId");
        return mapper.selectActiveByStoreIdAndEventId(storeId, eventId, now);
    }

    @Override
    public List<GaoPointRule> listByIdList(List<String> idList) {
        // Null or empty input returns an immutable empty list without querying.
        if (TimiJava.isEmpty(idList)) {
            return List.of();
        }
        // The LinkedHashSet drops duplicate ids while keeping first-seen order before the query.
        return mapper.selectByIdList(new LinkedHashSet<>(idList));
    }

    @Transactional("timiServerTransactionManager")
    @Override
    public void sort(List<String> idList) {
        if (TimiJava.isEmpty(idList)) {
            return;
        }
        // Duplicates collapse to their first occurrence, so [a, b, a] becomes [a, b] and assigns
        // priority 0 to a and 1 to b.
        List<String> distinctIdList = new ArrayList<>(new LinkedHashSet<>(idList));
        Map<String, GaoPointRule> ruleMap = mapper.selectByIdList(new LinkedHashSet<>(distinctIdList))
                .stream()
                .collect(Collectors.toMap(UUIDEntity::getId, Function.identity()));
        // A missing id yields fewer rows than distinct ids, so any unknown id fails the whole
        // call. Deduplicating first keeps toMap free of duplicate keys.
        TimiException.requiredTrue(ruleMap.size() == distinctIdList.size(), "积分规则列表包含不存在的规则");

        for (int i = 0; i < distinctIdList.size(); i++) {
            GaoPointRule rule = ruleMap.get(distinctIdList.get(i));
            // The ACTIVE check runs per rule inside the loop, so rules earlier in the list have
            // already been updated when a non-active one is reached.
            TimiException.requiredTrue(rule.getStatus() == GaoPointRule.Status.ACTIVE, "只能调整启用规则排序");
            // Priority becomes the zero-based index in the deduplicated list.
            rule.setPriority(i);
            mapper.update(rule);
        }
    }

    @Transactional("timiServerTransactionManager")
    @Override
    public void create(GaoPointRule rule) {
        TimiException.required(rule, "not found rule");
        TimiException.required(rule.getStoreId(), "not found rule.storeId");
        TimiException.required(rule.getEventId(), "not found rule.eventId");
        TimiException.required(rule.getName(), "not found rule.name");
        checkEvent(rule.getStoreId(), rule.getEventId());

        // Defaults are filled before verifyRule because it rejects a null status or priority. A
        // new rule without a status becomes DRAFT.
        rule.setStatus(TimiJava.defaultIfNull(rule.getStatus(), GaoPointRule.Status.DRAFT));
        rule.setPriority(TimiJava.defaultIfNull(rule.getPriority(), 0));
        rule.setExclusive(TimiJava.defaultIfNull(rule.getExclusive(), false));
        verifyRule(rule);
        super.create(rule);
    }

    @Transactional("timiServerTransactionManager")
    @Override
    public void update(GaoPointRule rule) {
        TimiException.required(rule, "not found rule");
        TimiException.required(rule.getId(), "not found rule.id");
        TimiException.required(rule.getStoreId(), "not found rule.storeId");
        TimiException.required(rule.getEventId(), "not found rule.eventId");
        TimiException.required(rule.getName(), "not found rule.name");

        // Update works on the stored row, so fields not copied below, such as storeId, keep their
        // stored values. The storeId equality check stops a rule from moving to another store.
        GaoPointRule dbRule = get(rule.getId());
        TimiException.required(dbRule, "not found rule");
        TimiException.requiredTrue(dbRule.getStoreId().equals(rule.getStoreId()), "rule.storeId invalid");
        checkEvent(rule.getStoreId(), rule.getEventId());

        // Unlike create, status gets no default here, so a request without status fails in
        // verifyRule.
        rule.setPriority(TimiJava.defaultIfNull(rule.getPriority(), 0));
        rule.setExclusive(TimiJava.defaultIfNull(rule.getExclusive(), false));
        verifyRule(rule);

        // Only these validated fields are copied onto the stored rule before it is written.
        dbRule.setEventId(rule.getEventId());
        dbRule.setName(rule.getName());
        dbRule.setStatus(rule.getStatus());
        dbRule.setTriggerType(rule.getTriggerType());
        dbRule.setPointMode(rule.getPointMode());
        dbRule.setPointValue(rule.getPointValue());
        dbRule.setConditionJson(rule.getConditionJson());
        dbRule.setBeginAt(rule.getBeginAt());
        dbRule.setEndAt(rule.getEndAt());
        dbRule.setPriority(rule.getPriority());
        dbRule.setExclusive(rule.getExclusive());
        dbRule.setRemark(rule.getRemark());
        mapper.update(dbRule);
    }

    @Transactional("timiServerTransactionManager")
    @Override
    public void delete(String id) {
        TimiException.required(id, "not found rule.id");
        GaoPointRule rule = get(id);
        TimiException.required(rule, "not found rule");
        // The DELETED status is written through super.update, which bypasses this class's
        // validation, before super.delete runs.
        rule.setStatus(GaoPointRule.Status.DELETED);
        super.update(rule);
        super.delete(id);
    }

    /**
     * The event must exist and belong to the given store.
     */
    private void checkEvent(String storeId, String eventId) {
        GaoEvent event = eventService.get(eventId);
        TimiException.required(event, "not found event");
        TimiException.requiredTrue(storeId.equals(event.getStoreId()), "规则和登记事件不属于同一门店");
    }

    private void verifyRule(GaoPointRule rule) {
        TimiException.required(rule.getStatus(), "not found rule.status");
        TimiException.required(rule.getTriggerType(), "not found rule.triggerType");
        TimiException.required(rule.getPointMode(), "not found rule.pointMode");
        // Priority must be zero or more. The time window may be open on either side; when both
        // ends are set, beginAt equal to endAt is allowed.
        TimiException.requiredTrue(rule.getPriority() != null && 0 <= rule.getPriority(), "rule.priority invalid");
        TimiException.requiredTrue(rule.getBeginAt() == null || rule.getEndAt() == null || rule.getBeginAt() <= rule.getEndAt(), "rule.beginAt or rule.endAt invalid");

        // A SOURCE_VALUE trigger takes its points from the registered value, so a fixed pointValue
        // is forbidden and conditionJson may only hold an optional range.
        if (rule.getTriggerType() == GaoPointRule.TriggerType.SOURCE_VALUE) {
            TimiException.requiredTrue(rule.getPointMode() == GaoPointRule.PointMode.SOURCE_VALUE, "SOURCE_VALUE 规则必须使用 SOURCE_VALUE 积分值模式");
            TimiException.requiredNull(rule.getPointValue(), "SOURCE_VALUE 规则不能填写固定积分值");
            verifySourceCondition(rule.getConditionJson());
            return;
        }

        // A tier trigger takes points from the matching tier, so a rule-level pointValue is
        // forbidden.
        if (rule.getTriggerType() == GaoPointRule.TriggerType.CUSTOMER_EVENT_VALUE_TIER) {
            TimiException.requiredTrue(rule.getPointMode() == GaoPointRule.PointMode.TIER, "CUSTOMER_EVENT_VALUE_TIER 规则必须使用 TIER 积分值模式");
            TimiException.requiredNull(rule.getPointValue(), "TIER 规则不能填写规则级积分值");
            verifyTierCondition(rule.getStoreId(), rule.getConditionJson());
            return;
        }

        // Every other trigger type falls through to FIXED mode and needs a non-zero pointValue;
        // negative values pass.
        TimiException.requiredTrue(rule.getPointMode() == GaoPointRule.PointMode.FIXED, "固定触发规则必须使用 FIXED 积分值模式");
        TimiException.required(rule.getPointValue(), "not found rule.pointValue");
        TimiException.requiredTrue(rule.getPointValue() != 0L, "rule.pointValue invalid");
        // AFTER_COUNT_EVERY_TIME needs an object condition with a positive integer threshold.
        // includeCurrent may be absent, JSON null or a boolean.
        if (rule.getTriggerType() == GaoPointRule.TriggerType.AFTER_COUNT_EVERY_TIME) {
            JsonNode condition = requireObjectCondition(rule.getConditionJson());
            JsonNode threshold = condition.get("threshold");
            TimiException.requiredTrue(threshold != null && threshold.isIntegralNumber() && 0 < threshold.longValue(), "AFTER_COUNT_EVERY_TIME.threshold invalid");
            JsonNode includeCurrent = condition.get("includeCurrent");
            TimiException.requiredTrue(includeCurrent == null || includeCurrent.isNull() || includeCurrent.isBoolean(), "AFTER_COUNT_EVERY_TIME.includeCurrent invalid");
            verifyScope(condition);
        } else if (rule.getTriggerType() == GaoPointRule.TriggerType.FIRST_TIME) {
            verifyScope(requireObjectCondition(rule.getConditionJson()));
        }
    }

    private void verifyTierCondition(String storeId, JsonNode conditionJson) {
        JsonNode condition = requireObjectCondition(conditionJson);
        JsonNode sourceEventIdNode = condition.get("sourceEventId");
        // sourceEventId must be text that is non-empty after trimming; the trimmed value is used
        // for the lookup.
        TimiException.requiredTrue(sourceEventIdNode != null && sourceEventIdNode.isTextual() && TimiJava.isNotEmpty(sourceEventIdNode.asText().trim()), "TIER.sourceEventId invalid");
        String sourceEventId = sourceEventIdNode.asText().trim();
        GaoEvent sourceEvent = eventService.get(sourceEventId);
        TimiException.required(sourceEvent, "TIER.sourceEventId 对应事件不存在");
        TimiException.requiredTrue(storeId.equals(sourceEvent.getStoreId()), "TIER 来源事件和规则不属于同一门店");
        // The source event must be numeric and have a unit, because tiers compare its numberValue.
        TimiException.requiredTrue(sourceEvent.getValueType() == GaoEvent.ValueType.NUMBER, "TIER 来源事件必须配置为 NUMBER 类型");
        TimiException.required(sourceEvent.getValueUnit(), "TIER 来源事件必须配置数值单位");

        JsonNode sourceValueField = condition.get("sourceValueField");
        // sourceValueField, window.type and window.unit accept only the literal values checked
        // here.
        TimiException.requiredTrue(sourceValueField != null && sourceValueField.isTextual() && "numberValue".equals(sourceValueField.asText()), "TIER.sourceValueField 目前只能是 numberValue");
        JsonNode window = condition.get("window");
        TimiException.requiredTrue(window != null && window.isObject(), "TIER.window 必须是对象");
        JsonNode windowType = window.get("type");
        TimiException.requiredTrue(windowType != null && windowType.isTextual() && "ROLLING".equals(windowType.asText()), "TIER.window.type 目前只能是 ROLLING");
        JsonNode windowAmount = window.get("amount");
        TimiException.requiredTrue(windowAmount != null && windowAmount.isIntegralNumber() && 0 < windowAmount.longValue(), "TIER.window.amount invalid");
        JsonNode windowUnit = window.get("unit");
        TimiException.requiredTrue(windowUnit != null && windowUnit.isTextual() && "YEAR".equals(windowUnit.asText()), "TIER.window.unit 目前只能是 YEAR");

        JsonNode tiers = condition.get("tiers");
        // tiers must be a non-empty array of at most MAX_TIER_COUNT entries.
        TimiException.requiredTrue(tiers != null && tiers.isArray() && !tiers.isEmpty(), "TIER.tiers 不能为空");
        TimiException.requiredTrue(tiers.size() <= MAX_TIER_COUNT, "TIER.tiers 数量不能超过 %d".formatted(MAX_TIER_COUNT));
        // previousMax carries the upper bound of the prior tier for the continuity check.
        Long previousMax = null;
        for (int i = 0; i < tiers.size(); i++) {
            JsonNode tier = tiers.get(i);
            TimiException.requiredTrue(tier != null && tier.isObject(), "TIER.tiers[%d] 必须是对象".formatted(i));
            JsonNode minNode = tier.get("min");
            TimiException.requiredTrue(minNode != null && minNode.isIntegralNumber() && 0 <= minNode.longValue(), "TIER.tiers[%d].min invalid".formatted(i));
            long min = minNode.longValue();
            // Tiers must tile from 0 with no gaps. For example, [0..9], [10..49], [50..open]
            // passes, because each min equals the previous max plus 1 (9+1=10, 49+1=50).
            if (i == 0) {
                TimiException.requiredTrue(min == 0L, "TIER 第一档 min 必须为 0");
            } else {
                // The previousMax < Long.MAX_VALUE guard keeps previousMax + 1 from overflowing.
                TimiException.requiredTrue(previousMax != null && previousMax < Long.MAX_VALUE && min == previousMax + 1L, "TIER 分档必须连续且不能重叠");
            }

            JsonNode maxNode = tier.get("max");
            Long max = null;
            // A max that is missing or JSON null leaves max null, which only the last tier
            // accepts.
            if (maxNode != null && !maxNode.isNull()) {
                TimiException.requiredTrue(maxNode.isIntegralNumber(), "TIER.tiers[%d].max invalid".formatted(i));
                max = maxNode.longValue();
                TimiException.requiredTrue(min <= max, "TIER.tiers[%d].min 或 max invalid".formatted(i));
            }
            if (i < tiers.size() - 1) {
                TimiException.requiredTrue(max != null, "除最后一档外 TIER.max 不能为空");
                // A non-last max of Long.MAX_VALUE is rejected, since no next tier could then
                // start at max + 1.
                TimiException.requiredTrue(max < Long.MAX_VALUE, "TIER 分档上限过大，无法继续配置下一档");
            } else {
                TimiException.requiredTrue(max == null, "最后一档 TIER.max 必须为空");
            }
            JsonNode pointValue = tier.get("pointValue");
            // A tier pointValue may be any integer, including zero or negative.
            TimiException.requiredTrue(pointValue != null && pointValue.isIntegralNumber(), "TIER.tiers[%d].pointValue invalid".formatted(i));
            previousMax = max;
        }
    }

    private void verifySourceCondition(JsonNode conditionJson) {
        // A null conditionJson means no range limits; a present one must be an object.
        JsonNode condition = conditionJson == null ? null : requireObjectCondition(conditionJson);
        // A min or max that is present but not an integer parses to null. The following
        // requiredTrue checks then fail because the field exists while its parsed value is null.
        Long min = condition == null || condition.get("min") == null || condition.get("min").isNull()
                ? null
                : condition.get("min").isIntegralNumber() ? condition.get("min").longValue() : null;
        Long max = condition == null || condition.get("max") == null || condition.get("max").isNull()
                ? null
                : condition.get("max").isIntegralNumber() ? condition.get("max").longValue() : null;

        TimiException.requiredTrue(condition == null || min != null || condition.get("min") == null || condition.get("min").isNull(), "SOURCE_VALUE.min invalid");
        TimiException.requiredTrue(condition == null || max != null || condition.get("max") == null || condition.get("max").isNull(), "SOURCE_VALUE.max invalid");
        // Zero is rejected as a bound.
        TimiException.requiredTrue(min == null || min != 0L, "SOURCE_VALUE.min invalid");
        TimiException.requiredTrue(max == null || max != 0L, "SOURCE_VALUE.max invalid");
        TimiException.requiredTrue(min == null || max == null || min <= max, "SOURCE_VALUE.min or SOURCE_VALUE.max invalid");
        // Both bounds must share a sign. For example, min -100 with max -10 passes, while min -5
        // with max 5 fails.
        TimiException.requiredTrue(min == null || max == null || (min < 0L) == (max < 0L), "SOURCE_VALUE.min or SOURCE_VALUE.max direction invalid");
    }

    /**
     * Returns the same node unchanged after the object check, so callers can chain field reads.
     */
    private JsonNode requireObjectCondition(JsonNode conditionJson) {
        TimiException.requiredTrue(conditionJson != null && conditionJson.isObject(), "rule.conditionJson must be object");
        return conditionJson;
    }

    private void verifyScope(JsonNode condition) {
        JsonNode scope = condition.get("scope");
        // scope may be absent, JSON null or the text CUSTOMER_EVENT. asText on a non-text node
        // gives its string form, so for example a number never matches.
        TimiException.requiredTrue(scope == null || scope.isNull() || "CUSTOMER_EVENT".equals(scope.asText()), "rule.conditionJson.scope invalid");
    }
}
