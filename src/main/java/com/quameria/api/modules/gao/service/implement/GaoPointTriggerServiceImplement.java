/*
 * Awards and revokes customer points driven by event records. When a record is created,
 * onEventRecordCreated loads the active rules for its store and event and resolves each one
 * through resolveRule into an optional point delta plus a JSON payload. It hands each non-zero
 * delta to the ledger service and writes the summed total back onto the record.
 * revokeByEventRecord reverses a record's earn entries, building a revoke key from the record and
 * entry ids so that entries already reversed are skipped. adjust applies a manual change after
 * checking that the customer belongs to the requested store. Both event methods are transactional,
 * so an unchecked exception from any rule undoes everything written in that call.
 */
package com.quameria.api.modules.gao.service.implement;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.gao.bean.GaoPermissionCode;
import com.quameria.api.modules.gao.entity.GaoCustomer;
import com.quameria.api.modules.gao.entity.GaoEventRecord;
import com.quameria.api.modules.gao.entity.GaoPointLedger;
import com.quameria.api.modules.gao.entity.GaoPointRule;
import com.quameria.api.modules.gao.mapper.GaoEventRecordMapper;
import com.quameria.api.modules.gao.mapper.GaoPointLedgerMapper;
import com.quameria.api.modules.gao.service.GaoCustomerService;
import com.quameria.api.modules.gao.service.GaoPointLedgerService;
import com.quameria.api.modules.gao.service.GaoPointRuleService;
import com.quameria.api.modules.gao.service.GaoPointTriggerService;
import com.quameria.api.modules.gao.vo.GaoPointAdjustRequest;
import com.quameria.api.modules.user.service.PermissionChecker;
import com.quameria.api.modules.user.service.UserLoginService;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.utils.Time;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 积分触发服务实现
 *
 * <p>按事件记录匹配生效中的积分规则并写入积分流水
 */
@Service
@RequiredArgsConstructor
public class GaoPointTriggerServiceImplement implements GaoPointTriggerService {

    /**
     * Used to build the JSON payloads for SOURCE_VALUE and tier resolutions.
     */
    private final ObjectMapper jackson;
    private final PermissionChecker permissionChecker;
    private final UserLoginService userLoginService;
    private final GaoPointRuleService ruleService;
    private final GaoPointLedgerService ledgerService;
    private final GaoCustomerService customerService;
    /**
     * Queried directly in revokeByEventRecord, both for the record's earn entries and for existing
     * revoke entries looked up by key.
     */
    private final GaoPointLedgerMapper ledgerMapper;
    private final GaoEventRecordMapper eventRecordMapper;

    @Override
    @Transactional("timiServerTransactionManager")
    public void onEventRecordCreated(GaoEventRecord record) {
        TimiException.required(record, "not found event record");
        TimiException.required(record.getId(), "not found event record.id");
        TimiException.required(record.getStoreId(), "not found record.storeId");
        TimiException.required(record.getCustomerId(), "not found record.customerId");
        TimiException.required(record.getEventId(), "not found record.eventId");
        TimiException.required(record.getRegisteredAt(), "not found record.registeredAt");

        // Rules are fetched as active at the current time, not at the record's registeredAt. They
        // are processed in the returned order, which matters because an exclusive rule stops the
        // rest.
        List<GaoPointRule> ruleList = ruleService.listActive(
            record.getStoreId(),
            record.getEventId(),
            Time.now()
        );
        // Per-call cache of the customer's count for this event. It stays null until a count-based
        // rule resolves, because a null resolution continues before the cache is filled.
        Long count = null;
        long pointDeltaTotal = 0;

        for (GaoPointRule rule : ruleList) {
            RuleResolution resolution = resolveRule(record, rule, count);
            if (resolution == null) continue;

            // 按需读取并缓存 count
            if (
                rule.getTriggerType() == GaoPointRule.TriggerType.FIRST_TIME ||
                rule.getTriggerType() == GaoPointRule.TriggerType.AFTER_COUNT_EVERY_TIME
            ) {
                count = count == null ? count(record) : count;
            }

            long pointDelta = resolution.pointDelta();
            // A zero delta creates no ledger entry, but the rule still counts as matched for the
            // exclusive check below.
            if (pointDelta != 0) {
                ledgerService.earn(record, rule, pointDelta, resolution.sourcePayload());
                // addExact throws ArithmeticException on long overflow instead of wrapping, which
                // aborts the transaction.
                pointDeltaTotal = Math.addExact(pointDeltaTotal, pointDelta);
            }

            // An exclusive rule ends the loop only after it matched; an exclusive rule that
            // resolved to null lets later rules run.
            if (Boolean.TRUE.equals(rule.getExclusive())) break;
        }

        // 回写本次记录获得的积分总额
        record.setEarnedPointValue(pointDeltaTotal);
        // Written even when no rule matched, so the stored total is then 0.
        eventRecordMapper.updateEarnedPointValue(record.getId(), pointDeltaTotal);
    }

    @Override
    @Transactional("timiServerTransactionManager")
    public void revokeByEventRecord(GaoEventRecord record) {
        TimiException.required(record, "not found event record");

        List<GaoPointLedger> originLedgerList = ledgerMapper.selectEarnByEventRecordId(record.getId());
        // A record with no earn entries has nothing to revoke.
        if (originLedgerList.isEmpty()) return;

        // 跳过已存在退回流水（按幂等 key 判断）的原始流水
        Set<String> revokedKeySet = new HashSet<>();
        // Keys for all entries are built first and looked up in one query; for example, record R1
        // and entry L9 give GAO_EVENT_RECORD:R1:LEDGER:L9:REVOKE.
        List<String> revokeKeyList = originLedgerList.stream()
            .map(origin -> revokeKey(record, origin))
            .toList();
        for (GaoPointLedger ledger : ledgerMapper.selectByIdempotencyKeyList(revokeKeyList)) {
            revokedKeySet.add(ledger.getIdempotencyKey());
        }

        for (GaoPointLedger originLedger : originLedgerList) {
            // Only entries with no existing ledger row under their revoke key are passed to
            // ledgerService.revoke, so a repeated call does not reverse those entries again.
            if (!revokedKeySet.contains(revokeKey(record, originLedger))) {
                ledgerService.revoke(originLedger, record);
            }
        }
    }

    /**
     * Not transactional here. It validates the request, confirms the customer exists and belongs
     * to request.storeId, and then passes the request to ledgerService.adjust together with the
     * logged-in user's id, which requires a logged-in user.
     */
    @Override
    public GaoPointLedger adjust(GaoPointAdjustRequest request) {
        TimiException.required(request, "not found adjust request");
        TimiException.required(request.getStoreId(), "not found storeId");
        TimiException.required(request.getCustomerId(), "not found customerId");

        GaoCustomer customer = customerService.get(request.getCustomerId());
        TimiException.required(customer, "not found customer");
        TimiException.requiredTrue(
            request.getStoreId().equals(customer.getStoreId()),
            "客户和积分调整门店不一致"
        );
        return ledgerService.adjust(request, userLoginService.getRequireLoginUserId());
    }

    /**
     * 将静态触发规则解析成单条积分流水输入
     *
     * @param record 事件记录
     * @param rule 触发规则
     * @param count 当前客户当前事件已写入次数，懒加载缓存
     */
    private RuleResolution resolveRule(GaoEventRecord record, GaoPointRule rule, Long count) {
        // Returns null when the rule does not apply, otherwise the delta and an optional payload.
        // FIRST_TIME fires only when the count is exactly 1.
        return switch (rule.getTriggerType()) {
            case EVERY_TIME -> new RuleResolution(rule.getPointValue(), null);

            case FIRST_TIME -> {
                long currentCount = count == null ? count(record) : count;
                yield currentCount == 1
                    ? new RuleResolution(rule.getPointValue(), null)
                    : null;
            }

            case AFTER_COUNT_EVERY_TIME -> {
                JsonNode condition = rule.getConditionJson();
                long threshold = condition.get("threshold").longValue();
                // includeCurrent defaults to true when the field is missing or JSON null.
                boolean includeCurrent = condition.get("includeCurrent") == null ||
                    condition.get("includeCurrent").isNull() ||
                    condition.get("includeCurrent").asBoolean();
                long currentCount = count == null ? count(record) : count;

                // With threshold 3, counts 3, 4, 5 and onward fire when includeCurrent is true;
                // when it is false, only counts from 4 onward fire.
                yield includeCurrent
                    // 含本次：count >= threshold
                    ? threshold <= currentCount ? new RuleResolution(rule.getPointValue(), null) : null
                    // 不含本次：第 X+1 次及之后触发
                    : threshold < currentCount ? new RuleResolution(rule.getPointValue(), null) : null;
            }

            case SOURCE_VALUE -> resolveSourceValue(record, rule);
            case CUSTOMER_EVENT_VALUE_TIER -> resolveTier(record, rule);
        };
    }

    /**
     * 处理直接使用事件记录 pointValue 的规则
     *
     * <p>该触发类型不使用规则的固定 pointValue，积分取自事件记录提交的 pointValue
     */
    private RuleResolution resolveSourceValue(GaoEventRecord record, GaoPointRule rule) {
        // A record without pointValue makes this rule not apply, and the permission check below is
        // then skipped.
        if (record.getPointValue() == null) return null;

        // The check runs only once a source value is present; if it fails, the whole event
        // processing is aborted.
        permissionChecker.checkAny(ModuleCode.GAO, GaoPermissionCode.POINT_SOURCE_VALUE.getValue());
        long pointValue = record.getPointValue();
        TimiException.requiredTrue(pointValue != 0, "pointValue invalid");
        JsonNode condition = rule.getConditionJson();
        // Both bounds are inclusive and each is optional; with min 10 and max 100, a value of 100
        // passes and 150 throws.
        if (condition != null) {
            JsonNode min = condition.get("min");
            JsonNode max = condition.get("max");
            TimiException.requiredTrue(
                min == null || min.isNull() || min.longValue() <= pointValue,
                "pointValue 小于规则最小值"
            );
            TimiException.requiredTrue(
                max == null || max.isNull() || pointValue <= max.longValue(),
                "pointValue 大于规则最大值"
            );
        }
        // Submitted and validated values are always equal, because the value is either accepted
        // unchanged or rejected above.
        ObjectNode payload = jackson.createObjectNode();
        payload.put("submittedPointValue", pointValue);
        payload.put("validatedPointValue", pointValue);

        return new RuleResolution(pointValue, payload);
    }

    /**
     * 处理 {@link GaoPointRule.TriggerType#CUSTOMER_EVENT_VALUE_TIER}
     *
     * <p>计算同一客户指定事件在窗口期内的数值汇总
     *
     * <p>窗口起点为登记日期往前 {@code amount} 年当日零点
     * <br> {@code windowEndAt} 使用半开区间 {@code [windowBeginAt, windowEndAt)}，并将当前记录登记时点包含在内
     */
    private RuleResolution resolveTier(GaoEventRecord record, GaoPointRule rule) {
        JsonNode condition = rule.getConditionJson();

        // 求和源事件
        String sourceEventId = condition.get("sourceEventId").asText();
        // The window length is in years. A missing sourceEventId, window or amount node fails
        // here, before any query runs.
        long amount = condition.get("window").get("amount").longValue();

        // 按系统默认时区计算日期
        ZoneId zone = ZoneId.systemDefault();

        // 窗口时点计算
        LocalDate currentDate = Instant.ofEpochMilli(record.getRegisteredAt())
            .atZone(zone)
            .toLocalDate();
        // The window starts at local midnight, amount years before the registration date. For
        // example, amount 1 and a registration at 15:30 give midnight of the same calendar day one
        // year earlier.
        long windowBeginAt = currentDate.minusYears(amount)
            .atStartOfDay(zone)
            .toInstant()
            .toEpochMilli();
        // 登记时点后 1 毫秒，使半开区间包含登记时点
        long windowEndAt = Math.addExact(record.getRegisteredAt(), 1);

        // 按窗口汇总指定事件的 numberValue
        long sumValue = TimiJava.defaultIfNull(
            eventRecordMapper.sumNumberValue(
                record.getStoreId(),
                record.getCustomerId(),
                sourceEventId,
                windowBeginAt,
                windowEndAt
            ), 0L
        );

        // 顺序查询命中区间
        JsonNode matchedTier = null;
        // Tiers are checked in array order, and the first tier whose inclusive min..max range
        // contains the sum wins; a missing or null max leaves the tier open-ended. For example,
        // tiers 0–99 → 5 and 100–open → 20 with a sum of 150 give 20.
        for (JsonNode tier : condition.get("tiers")) {
            long min = tier.get("min").longValue();
            JsonNode maxNode = tier.get("max");
            if (min <= sumValue && (maxNode == null || maxNode.isNull() || sumValue <= maxNode.longValue())) {
                matchedTier = tier;
                break;
            }
        }
        // A sum outside every tier throws rather than awarding nothing.
        TimiException.required(matchedTier, "TIER 没有匹配的分档");
        // The tier's pointValue is used instead of the rule's fixed point value.
        long pointDelta = matchedTier.get("pointValue").longValue();

        // 附带积分领取源数据
        var payload = jackson.createObjectNode();
        // The payload keeps the inputs behind the award, namely the source event, window bounds,
        // sum and matched tier, so the delta can be traced.
        payload.put("triggerType", GaoPointRule.TriggerType.CUSTOMER_EVENT_VALUE_TIER.name());
        payload.put("sourceEventId", sourceEventId);
        payload.put("sourceValueField", "numberValue");
        payload.put("windowBeginAt", windowBeginAt);
        payload.put("windowEndAt", windowEndAt);
        payload.put("sumValue", sumValue);

        // 填写命中积分区间
        var tierObject = payload.putObject("tier");
        tierObject.put("min", matchedTier.get("min").longValue());
        JsonNode maxNode = matchedTier.get("max");
        // max is copied only when present, which keeps an open-ended tier open-ended in the
        // payload.
        if (maxNode != null && !maxNode.isNull()) {
            tierObject.put("max", maxNode.longValue());
        }
        tierObject.put("pointValue", pointDelta);
        payload.put("pointDelta", pointDelta);

        return new RuleResolution(pointDelta, payload);
    }

    private long count(GaoEventRecord record) {
        // A null result from the mapper counts as 0; both trailing arguments are passed as null.
        return TimiJava.defaultIfNull(
            eventRecordMapper.count(record.getStoreId(), record.getCustomerId(), record.getEventId(), null, null),
            0L
        );
    }

    private String revokeKey(GaoEventRecord record, GaoPointLedger originLedger) {
        // Depends only on the record id and the entry id, so the same pair always yields the same
        // key.
        return "GAO_EVENT_RECORD:%s:LEDGER:%s:REVOKE".formatted(record.getId(), originLedger.getId());
    }

    /**
     * 解析后的规则输出，调用方后续直接持久化成流水即可
     */
    private record RuleResolution(
        Long pointDelta,
        JsonNode sourcePayload
    ) {}

}
