package com.quameria.api.modules.common.service;

import com.quameria.api.modules.common.entity.Article;
import com.quameria.spring.service.BaseService;

/**
 * 文章
 */
public interface ArticleService extends BaseService<Article, String> {
}
