/*
 * Finds the store of the logged-in user. The login service supplies the current user id, the
 * mapper turns it into a store id, and a missing store is passed to TimiException.required with
 * the message 未找到所属门店 instead of being returned as null.
 */
package com.quameria.api.modules.gao.service.implement;

import com.quameria.api.modules.gao.mapper.GaoStoreMapper;
import com.quameria.api.modules.gao.service.GaoStoreService;
import com.quameria.api.modules.user.service.UserLoginService;
import com.quameria.java.bean.timi.TimiException;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 告氏门店：用户所属门店见 gao_store_user 表
 */
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Service
public class GaoStoreServiceImplement implements GaoStoreService {

    private final GaoStoreMapper mapper;
    private final UserLoginService userLoginService;

    @Override
    public String getBelongIdByRequiredLoginUserId() {
        String storeId = mapper.selectBelongIdByUserId(userLoginService.getRequireLoginUserId());
        TimiException.required(storeId, "未找到所属门店");
        return storeId;
    }
}
