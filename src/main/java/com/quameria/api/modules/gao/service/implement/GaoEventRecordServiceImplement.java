/*
 * Records events against store customers and manages those records. Creation checks the event's
 * value rules, the operator's roles, the event's status window and its repeat limits, then stores
 * one record per customer, links attachments and fires point rules. Editing is limited to remark
 * and attachments, and deletion first revokes points through pointTriggerService. Create, update
 * and delete each build one Logger entry whose level and result follow the outcome, and always
 * save it in a finally block. createWithCustomer and createBatch both lead into create, while
 * paging, summing, export and ranking require a store ID and then hand the query object to the
 * mapper.
 */
package com.quameria.api.modules.gao.service.implement;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quameria.api.bean.ModuleCode;
import com.quameria.api.modules.common.entity.Attachment;
import com.quameria.api.modules.common.service.AttachmentService;
import com.quameria.api.modules.gao.entity.GaoCustomer;
import com.quameria.api.modules.gao.entity.GaoEvent;
import com.quameria.api.modules.gao.entity.GaoEvent.LimitType;
import com.quameria.api.modules.gao.entity.GaoEvent.ValueType;
import com.quameria.api.modules.gao.entity.GaoEventRecord;
import com.quameria.api.modules.gao.mapper.GaoEventRecordMapper;
import com.quameria.api.modules.gao.service.GaoCustomerService;
import com.quameria.api.modules.gao.service.GaoEventRecordService;
import com.quameria.api.modules.gao.service.GaoEventService;
import com.quameria.api.modules.gao.service.GaoPointTriggerService;
import com.quameria.api.modules.gao.service.GaoStoreBusinessDayService;
import com.quameria.api.modules.gao.util.EventRecordXSSFBuilder;
import com.quameria.api.modules.gao.vo.GaoCustomerEventRankView;
import com.quameria.api.modules.gao.vo.GaoEventRecordPage;
import com.quameria.api.modules.gao.vo.GaoEventRecordRankPage;
import com.quameria.api.modules.system.entity.Logger;
import com.quameria.api.modules.system.service.LoggerService;
import com.quameria.api.modules.user.service.RoleChecker;
import com.quameria.api.modules.user.service.UserLoginService;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.bean.PageResult;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;
import com.quameria.utils.Time;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.quameria.java.TimiJava.defaultIfNull;
import static com.quameria.java.TimiJava.isEmpty;
import static com.quameria.java.TimiJava.isNotEmpty;
import static com.quameria.java.TimiJava.safeIterable;
import static com.quameria.java.bean.timi.TimiException.required;
import static com.quameria.java.bean.timi.TimiException.requiredNull;
import static com.quameria.java.bean.timi.TimiException.requiredTrue;

/**
 * GAO 事件登记记录服务接口实现
 * <p>
 * 当前包含登记事件时的事件权限校验、次数限制校验、积分触发，以及登记记录本身的分页、导出和排行能力。
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class GaoEventRecordServiceImplement extends AbstractEntityService<GaoEventRecord, String> implements GaoEventRecordService {

    /**
     * 日期数值格式。
     */
    private static final DateTimeFormatter DAY_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");

    /**
     * Serializes the incoming request first, so the log holds exactly what was submitted even when
     * later processing fails.
     */
    private final ObjectMapper jackson;
    private final RoleChecker roleChecker;
    private final LoggerService loggerService;
    private final GaoEventService eventService;
    private final UserLoginService userLoginService;
    private final AttachmentService attachmentService;
    private final GaoCustomerService customerService;
    private final GaoStoreBusinessDayService businessDayService;
    private final GaoPointTriggerService pointTriggerService;

    /**
     * Serves both the inherited entity operations, through mapper(), and the custom range, rank,
     * sum and limit-count queries used in this class.
     */
    private final GaoEventRecordMapper mapper;
    /**
     * Turns the record list selected by export into workbook bytes.
     */
    private final EventRecordXSSFBuilder xssfBuilder;

    /**
     * 获取登记记录 Mapper。
     *
     * @return 登记记录 Mapper
     */
    @Override
    protected BaseMapper<GaoEventRecord, String> mapper() {
        // AbstractEntityService uses this mapper for the get, super.create, super.update and
        // super.delete calls below.
        return mapper;
    }

    /**
     * 创建事件登记。
     * <p>
     * 支持客户端传入多个客户之后在服务端使用当前事务批量处理
     *
     * @param record 登记参数
     */
    @Transactional("timiServerTransactionManager")
    @Override
    public void create(GaoEventRecord record) {
        required(record, "not found record");

        // Exactly one log entry is written per call, in finally. A TimiException is logged as WARN
        // with its message and rethrown unchanged. Any other exception, including a Jackson
        // serialization failure, is logged as ERROR with its full trace and rethrown wrapped with
        // TimiCode.ERROR.
        Logger logger = new Logger(Logger.Module.GAO, "GAO_EVENT_RECORD_BATCH_CREATE");
        try {
            logger.setContent(jackson.writeValueAsString(record));

            String loginUserId = userLoginService.getRequireLoginUserId();
            // A missing registration time becomes now. This single value drives the window checks,
            // the repeat limits, the date value and the business day for every customer in the
            // request.
            Long registeredAt = defaultIfNull(record.getRegisteredAt(), Time.now());
            GaoEvent event = eventService.get(record.getEventId());
            required(event, "not found event");
            required(event.getStoreId(), "not found event.storeId");
            // The value and permission checks depend only on the event and the submitted value, so
            // they run once before the loop rather than once per customer.
            verifyRecordValue(event, record.getNumberValue());
            checkEventPermission(event);
            int registeredDateValue = dateValue(registeredAt);
            // The open business day is resolved once, from the event's store and the local
            // yyyyMMdd date, so every record in a batch carries the same businessDayNo.
            long businessDayNo = businessDayService.resolveOpenBusinessDay(event.getStoreId(), registeredDateValue).getBusinessDayNo();
            List<String> customerIdList = record.getCustomerIdList();
            if (isEmpty(customerIdList)) {
                // 单个客户登记时前端只传 customerId，这里统一补成一个元素的列表
                customerIdList = List.of(record.getCustomerId());
            }
            required(customerIdList, "not found customerId or empty customerIdList");
            // 批量和单次登记复用同一套创建流程，在同一事务中批量校验并落库
            GaoEventRecord firstRecord = null;
            List<String> logIdList = new ArrayList<>();
            for (int i = 0; i < customerIdList.size(); i++) {
                String customerId = customerIdList.get(i);
                // 批量登记与单次登记复用同一套事件限制校验
                checkEventCreatable(customerId, event, registeredAt);
                GaoCustomer customer = customerService.get(customerId);
                required(customer, "not found customer");
                // The store comes from the event, so a customer of another store is refused even
                // after passing the limit check.
                requiredTrue(event.getStoreId().equals(customer.getStoreId()), "客户和登记事件不属于同一门店");

                GaoEventRecord dbRecord = new GaoEventRecord();
                dbRecord.setCustomerId(customerId);
                dbRecord.setStoreId(event.getStoreId());
                dbRecord.setEventId(record.getEventId());
                dbRecord.setOperatorUserId(loginUserId);
                dbRecord.setRemark(record.getRemark());
                dbRecord.setRegisteredAt(registeredAt);
                dbRecord.setRegisteredDateValue(registeredDateValue);
                dbRecord.setBusinessDayNo(businessDayNo);
                dbRecord.setPointValue(record.getPointValue());
                dbRecord.setNumberValue(record.getNumberValue());
                // Earned points start at zero when the record is inserted; the point trigger runs
                // only after the record is saved.
                dbRecord.setEarnedPointValue(0L);
                // 每个客户单独落登记记录
                super.create(dbRecord);
                // 第一个客户被视为附件主记录，登记时上传的附件都和这一条建立关联，
                // 其余客户通过 attachmentService 复制主记录的附件
                if (i == 0) {
                    firstRecord = dbRecord;
                    attachmentService.updateByBizId(Attachment.BizType.GAO_EVENT_RECORD, dbRecord.getId(), record.getAttachmentList());
                } else {
                    // Each later customer re-reads the first record's attachments and gets its own
                    // clone of each one, with the clone's bizId pointed at that customer's record.
                    List<Attachment> attachmentList = attachmentService.listByBizId(Attachment.BizType.GAO_EVENT_RECORD, firstRecord.getId());
                    for (Attachment attachment : attachmentList) {
                        Attachment clone = attachmentService.clone(attachment.getId());
                        clone.setBizId(dbRecord.getId());
                        attachmentService.update(clone);
                    }
                }

                // 触发登记相关的积分规则
                pointTriggerService.onEventRecordCreated(dbRecord);
                // The log result joins the new record IDs in customer order, for example "a,b" for
                // two customers.
                logIdList.add(dbRecord.getId());
            }
            logger.setLevel(Logger.Level.INFO);
            logger.setResult(String.join(",", logIdList));
        } catch (TimiException e) {
            logger.setLevel(Logger.Level.WARN);
            logger.setException(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.setLevel(Logger.Level.ERROR);
            logger.setException(TimiJava.serializeThrowable(e));
            log.error("create event record error", e);
            throw new TimiException(TimiCode.ERROR, "create event record error", e);
        } finally {
            loggerService.create(logger);
        }
    }

    /**
     * 批量创建事件登记。
     * <p>
     * 批量入口直接复用单次登记逻辑
     *
     * @param recordList 登记参数列表
     */
    @Transactional("timiServerTransactionManager")
    @Override
    public void createBatch(List<GaoEventRecord> recordList) {
        // A null list does nothing. Each element goes through the full create, so each writes its
        // own log entry, all within createBatch's transaction.
        for (GaoEventRecord record : safeIterable(recordList)) {
            create(record);
        }
    }

    /**
     * 修改登记记录信息
     * <p>
     * 修改前会校验操作人是否具备登记事件权限，并在日志中保存提交内容和处理结果。
     * 允许修改备注和附件。
     *
     * @param record 登记记录信息，ID 非空
     */
    @Transactional("timiServerTransactionManager")
    @Override
    public void update(GaoEventRecord record) {
        required(record, "not found record");
        required(record.getId(), "not found record.id");

        Logger logger = new Logger(Logger.Module.GAO, "GAO_EVENT_RECORD_UPDATE");
        try {
            logger.setContent(jackson.writeValueAsString(record));

            // The stored record, not the request, supplies the event and store. Request fields may
            // be left out, but any that are present must match.
            GaoEventRecord dbRecord = get(record.getId());
            required(dbRecord, "not found event record");
            requiredTrue(record.getStoreId() == null || record.getStoreId().equals(dbRecord.getStoreId()), "record.storeId invalid");
            verifyImmutableRecordFields(record, dbRecord);

            GaoEvent event = eventService.get(dbRecord.getEventId());
            required(event, "not found event");
            required(event.getStoreId(), "not found event.storeId");
            // Permission is checked against the stored record's event, so an operator who no
            // longer holds a role for that event cannot edit its records.
            checkEventPermission(event);
            dbRecord.setRemark(record.getRemark());
            // Only the remark is copied onto the stored row, so a null remark in the request
            // clears it.
            super.update(dbRecord);
            attachmentService.updateByBizId(Attachment.BizType.GAO_EVENT_RECORD, record.getId(), record.getAttachmentList());

            logger.setLevel(Logger.Level.INFO);
            logger.setResult(record.getId());
        } catch (TimiException e) {
            logger.setLevel(Logger.Level.WARN);
            logger.setException(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.setLevel(Logger.Level.ERROR);
            logger.setException(TimiJava.serializeThrowable(e));
            log.error("修改 GAO 登记记录失败", e);
            throw new TimiException(TimiCode.ERROR, "修改 GAO 登记记录失败", e);
        } finally {
            loggerService.create(logger);
        }
    }

    /**
     * 删除登记记录，需要对记录关联的积分进行回滚
     *
     * @param id 登记记录 ID
     */
    @Transactional("timiServerTransactionManager")
    @Override
    public void delete(String id) {
        required(id, "not found record.id");

        Logger logger = new Logger(Logger.Module.GAO, "GAO_EVENT_RECORD_DELETE");
        try {
            logger.setContent(id);
            GaoEventRecord record = get(id);
            required(record, "not found event record");

            // 需要退回积分
            pointTriggerService.revokeByEventRecord(record);

            super.delete(id);

            logger.setLevel(Logger.Level.INFO);
            logger.setResult(id);
        } catch (TimiException e) {
            logger.setLevel(Logger.Level.WARN);
            logger.setException(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.setLevel(Logger.Level.ERROR);
            logger.setException(TimiJava.serializeThrowable(e));
            log.error("删除 GAO 登记记录失败", e);
            throw new TimiException(TimiCode.ERROR, "删除 GAO 登记记录失败", e);
        } finally {
            loggerService.create(logger);
        }
    }

    /**
     * 创建客户并登记
     *
     * @param customer 客户及登记信息
     */
    @Transactional("timiServerTransactionManager")
    @Override
    public void createWithCustomer(GaoCustomer customer) {
        required(customer, "not found customer");
        
        // A supplied ID means an existing customer. Only its code may change here; other submitted
        // customer fields are not copied.
        if (isNotEmpty(customer.getId())) { // 客户已存在
            GaoCustomer dbCustomer = customerService.get(customer.getId());
            required(dbCustomer, "not found customer");

            // 指定了新编码需要更新
            if (isNotEmpty(customer.getCode())) {
                GaoCustomer byCode = customerService.getByCode(dbCustomer.getStoreId(), customer.getCode());
                // The code must be unused in the customer's store or already belong to this same
                // customer. For example, resubmitting the customer's current code passes.
                requiredTrue(byCode == null || dbCustomer.getId().equals(byCode.getId()), "该编码客户已登记");
                dbCustomer.setCode(customer.getCode());
                customerService.update(dbCustomer);
            }
            customer.setId(dbCustomer.getId());
        } else { // 新客户
            customerService.create(customer);
        }
        // Without event records, the call only creates or updates the customer.
        if (isEmpty(customer.getEventRecordList())) {
            return;
        }

        // 提交登记信息
        for (GaoEventRecord record : safeIterable(customer.getEventRecordList())) {
            // Each record gets the customer's ID. create falls back to this ID only when the
            // record's customerIdList is empty, so a record carrying its own list keeps that list.
            record.setCustomerId(customer.getId());
        }
        createBatch(customer.getEventRecordList());
    }

    /**
     * 分页获取事件登记记录
     *
     * @param page 范围分页查询条件
     * @return 分页结果
     */
    @Override
    public PageResult<GaoEventRecord> pageByRange(GaoEventRecordPage page) {
        required(page.getStoreId(), "not found page.storeId");

        var result = new PageResult<GaoEventRecord>();
        // The total and the list come from two separate queries over the same page object.
        result.setTotal(mapper.countByRange(page));
        result.setList(mapper.selectByRange(page));
        return result;
    }

    /**
     * 统计数字类事件登记值
     *
     * @param page 范围分页查询条件
     * @return 登记值
     */
    @Override
    public Long sumNumberValueByRange(GaoEventRecordPage page) {
        required(page.getStoreId(), "not found page.storeId");
        return mapper.sumNumberValueByRange(page);
    }

    /**
     * 按范围导出事件登记记录，返回 Excel 二进制内容
     *
     * @param page 范围分页查询条件
     * @return Excel 二进制内容
     */
    @Override
    public byte[] export(GaoEventRecordPage page) throws IOException {
        required(page.getStoreId(), "not found page.storeId");

        // Export uses the same selectByRange as paging, so it follows the same criteria.
        List<GaoEventRecord> list = mapper.selectByRange(page);
        return xssfBuilder.build(list);
    }

    /**
     * 分页获取客户事件登记排行
     * <p>
     * 连续登记天数排行会以当天日期作为计算基准。
     *
     * @param page 登记排行分页查询条件
     * @return 客户登记排行分页结果
     */
    @Override
    public PageResult<GaoCustomerEventRankView> pageRankByRange(GaoEventRecordRankPage page) {
        required(page.getStoreId(), "not found page.storeId");
        // Validation runs before any query, so an invalid value ranking fails without reaching the
        // mapper.
        validateRankPage(page);

        if (page.getRankType() == GaoEventRecordRankPage.RankType.CONTINUOUS_DAYS) {
            // The page object is given today's local yyyyMMdd value so the streak query has a
            // reference day. Other rank types leave this field untouched.
            page.setTodayDateValue(dateValue(Time.now()));
        }

        var result = new PageResult<GaoCustomerEventRankView>();
        result.setTotal(mapper.countRankByRange(page));
        result.setList(mapper.selectRankByRange(page));
        return result;
    }

    /**
     * 校验登记排行查询参数
     * <p>
     * 数值排行依赖单个数字类事件的 numberValue，因此必须只选择一个 NUMBER 事件。
     *
     * @param page 登记排行分页查询条件
     */
    private void validateRankPage(GaoEventRecordRankPage page) {
        // Only TOTAL_NUMBER_VALUE rankings are validated; other rank types accept any event list.
        if (page.getRankType() != GaoEventRecordRankPage.RankType.TOTAL_NUMBER_VALUE) {
            return;
        }
        List<String> eventIdList = page.getEventIdList();
        // 数值排行只能在一个数字事件内进行，避免跨事件数值单位不同导致排名失真
        requiredTrue(eventIdList != null && eventIdList.size() == 1, "按登记数值排行必须选择单个事件");

        // A missing map entry leaves event null, which the next check rejects.
        GaoEvent event = eventService.mapByIdList(eventIdList).get(eventIdList.get(0));
        // 数值排行只能在 NUMBER 事件内排序
        requiredTrue(event != null && event.getValueType() == GaoEvent.ValueType.NUMBER, "按登记数值排行只能选择 NUMBER 事件");
    }

    /**
     * 校验操作人是否有权限登记指定事件
     *
     * @param event 登记事件
     */
    private void checkEventPermission(GaoEvent event) {
        // 事件设置了哪些角色可以登记，在此鉴权
        List<String> roleCodeList = eventService.listRoleCode(event.getId());
        // 没有配置任何角色的事件视为未向登记端开放，避免空列表被误认为放行
        requiredTrue(roleCodeList != null && !roleCodeList.isEmpty(), "登记事件未配置可登记角色");
        roleChecker.checkAny(ModuleCode.GAO, roleCodeList.toArray(String[]::new));
    }

    /**
     * 校验客户和事件是否满足登记条件。
     *
     * @param customerId   客户 ID
     * @param event        登记事件
     * @param registeredAt 登记时间
     */
    private void checkEventCreatable(String customerId, GaoEvent event, long registeredAt) {
        // A null status, begin time or end time leaves that check open. For example, an event with
        // only endAt accepts any registration up to and including endAt.
        requiredTrue(event.getStatus() == null || event.getStatus() == GaoEvent.Status.ACTIVE, "登记事件不可登记");
        requiredTrue(event.getBeginAt() == null || event.getBeginAt() <= registeredAt, "登记事件未到可登记时间");
        requiredTrue(event.getEndAt() == null || registeredAt <= event.getEndAt(), "登记事件已过可登记时间");

        // A null limit type means no repeat limit. Each case below counts existing records for the
        // event, mostly for this customer and within a time window, and requires that count to
        // stay below the allowed number.
        LimitType limitType = defaultIfNull(event.getLimitType(), LimitType.NONE);
        switch (limitType) {
            case NATURAL_DAY -> {
                // 限制自然天单次登记
                long beginAt = Time.today(registeredAt);
                // 86400000 ms is 24 hours, so the window is one day starting at the value
                // Time.today returns; a single existing record in that window blocks another.
                long endAt = beginAt + 86400000L;
                Long count = mapper.count(event.getStoreId(), customerId, event.getId(), beginAt, endAt);
                requiredTrue(defaultIfNull(count, 0L) < 1, "该客户当前半日已登记该事件");
            }
            case DAILY_HALF_DAY -> {
                // 限制单个客户上/下午仅一次
                long today = Time.today(registeredAt);
                long noon = today + 43200000L;
                long beginAt = today;
                long endAt;
                // 43200000 ms is 12 hours. For example, a registration at 14:30 falls at or after
                // noon, so only records from noon to the end of the day are counted, and a record
                // made at 09:00 does not block it.
                if (registeredAt < noon) {
                    endAt = noon;
                } else {
                    beginAt = noon;
                    endAt = today + 86400000L;
                }

                Long count = mapper.count(event.getStoreId(), customerId, event.getId(), beginAt, endAt);
                requiredTrue(defaultIfNull(count, 0L) < 1, "该客户当前半日已登记该事件");
            }
            case INTERVAL_HOUR -> {
                // limitValue is read as whole hours. For example, a value of 3 gives a window
                // starting 10800000 ms before registeredAt and ending at registeredAt, so a second
                // registration within three hours is refused.
                long beginAt = registeredAt - event.getLimitValue().intValue() * 3600000L;
                Long count = mapper.count(event.getStoreId(), customerId, event.getId(), beginAt, registeredAt);
                requiredTrue(defaultIfNull(count, 0L) < 1, "该客户登记该事件间隔不足");
            }
            case NATURAL_MONTH -> {
                ZoneId zone = ZoneId.systemDefault();
                ZonedDateTime zdt = Instant.ofEpochMilli(registeredAt).atZone(zone);
                // Month bounds use the JVM's default time zone. A registration on the fifteenth
                // counts records from midnight on the first of that month up to midnight on the
                // first of the next month.
                long beginAt = zdt.with(TemporalAdjusters.firstDayOfMonth()).truncatedTo(ChronoUnit.DAYS).toInstant().toEpochMilli();
                long endAt = zdt.with(TemporalAdjusters.firstDayOfNextMonth()).truncatedTo(ChronoUnit.DAYS).toInstant().toEpochMilli();
                Long count = mapper.count(event.getStoreId(), customerId, event.getId(), beginAt, endAt);
                requiredTrue(defaultIfNull(count, 0L) < 1, "该客户当月已登记该事件");
            }
            case TOTAL_LIMIT -> {
                // Unlike the other cases, both the customer and the time bounds are passed as
                // null, so neither narrows the count. For example, with limitValue 5 and five
                // existing records the check fails because 5 < 5 is false, which caps the event at
                // five records.
                Long count = mapper.count(event.getStoreId(), null, event.getId(), null, null);
                requiredTrue(defaultIfNull(count, 0L) < event.getLimitValue().intValue(), "登记事件总次数已达上限");
            }
            case CUSTOMER_TOTAL_LIMIT -> {
                Long count = mapper.count(event.getStoreId(), customerId, event.getId(), null, null);
                // The same comparison applies per customer: with limitValue 2, a customer's third
                // registration is refused.
                requiredTrue(defaultIfNull(count, 0L) < event.getLimitValue().intValue(), "该客户登记该事件次数已达上限");
            }
            default -> {
                // 不校验
            }
        }
    }

    /**
     * 校验登记数值和事件配置是否匹配。
     *
     * @param event       登记事件
     * @param numberValue 登记数值
     */
    private void verifyRecordValue(GaoEvent event, Long numberValue) {
        ValueType valueType = defaultIfNull(event.getValueType(), ValueType.NONE);
        if (numberValue != null) {
            // Negative values are rejected before the type checks, whatever the event's value
            // type.
            requiredTrue(0 <= numberValue, "numberValue 不能为负数");
        }
        // NONE events must not carry a value. Other types require a value only when requireValue
        // is TRUE, so a null or false flag leaves it optional.
        if (valueType == ValueType.NONE) {
            requiredNull(numberValue, "NONE 事件不能提交 numberValue");
        } else {
            if (Boolean.TRUE.equals(event.getRequireValue())) {
                required(numberValue, "该事件必须提交 numberValue");
            }
        }
    }

    /**
     * 校验登记记录的创建快照字段没有被前端修改。登记修改接口只开放备注和附件，客户、事件、登记时间、数值、积分等快照必须保持创建时状态。
     *
     * @param request  前端提交的登记记录
     * @param dbRecord 数据库中的登记记录
     */
    private void verifyImmutableRecordFields(GaoEventRecord request, GaoEventRecord dbRecord) {
        // Each snapshot field may be left null in the request. A value that is present must equal
        // the stored one, so a client can send the full record back without error.
        requiredTrue(request.getCustomerId() == null || request.getCustomerId().equals(dbRecord.getCustomerId()), "登记记录 customerId 创建后不可修改");
        requiredTrue(request.getEventId() == null || request.getEventId().equals(dbRecord.getEventId()), "登记记录 eventId 创建后不可修改");
        requiredTrue(request.getRegisteredAt() == null || request.getRegisteredAt().equals(dbRecord.getRegisteredAt()), "登记记录 registeredAt 创建后不可修改");
        requiredTrue(request.getPointValue() == null || request.getPointValue().equals(dbRecord.getPointValue()), "登记记录 pointValue 创建后不可修改");
        requiredTrue(request.getNumberValue() == null || request.getNumberValue().equals(dbRecord.getNumberValue()), "登记记录 numberValue 创建后不可修改");
    }

    /**
     * 将登记时间转为 yyyyMMdd 格式的日期数值。
     *
     * @param time 登记时间
     * @return 日期数值
     */
    private int dateValue(long time) {
        LocalDate date = Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate();
        // Formatting and then parsing yields a sortable integer. For example, the fifth of March
        // in the default zone becomes the year times 10000 plus 305.
        return Integer.parseInt(DAY_FORMATTER.format(date));
    }
}
