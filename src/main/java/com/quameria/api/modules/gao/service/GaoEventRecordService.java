/*
 * Declares the event record service on top of BaseService with string ids: batch and
 * customer-driven creation, range paging, a numeric sum, a per-customer rank page and export to
 * bytes.
 */
package com.quameria.api.modules.gao.service;

import com.quameria.api.modules.gao.entity.GaoCustomer;
import com.quameria.api.modules.gao.entity.GaoEventRecord;
import com.quameria.api.modules.gao.vo.GaoCustomerEventRankView;
import com.quameria.api.modules.gao.vo.GaoEventRecordPage;
import com.quameria.api.modules.gao.vo.GaoEventRecordRankPage;
import com.quameria.java.TimiJava;
import com.quameria.spring.bean.PageResult;
import com.quameria.spring.service.BaseService;

import java.io.IOException;
import java.util.List;

/**
 * 告何时-事件明细
 */
public interface GaoEventRecordService extends BaseService<GaoEventRecord, String> {

    /**
     * Records are created one at a time, in list order, through the implementation's create.
     */
    default void createBatch(List<GaoEventRecord> recordList) {
        for (GaoEventRecord record : TimiJava.safeIterable(recordList)) {
            create(record);
        }
    }

    void createWithCustomer(GaoCustomer customer);

    PageResult<GaoEventRecord> pageByRange(GaoEventRecordPage page);

    Long sumNumberValueByRange(GaoEventRecordPage page);

    PageResult<GaoCustomerEventRankView> pageRankByRange(GaoEventRecordRankPage page);

    /**
     * Returns the exported content as a byte array built from the same GaoEventRecordPage criteria
     * used by pageByRange, and may throw IOException while producing it.
     */
    byte[] export(GaoEventRecordPage page) throws IOException;
}
