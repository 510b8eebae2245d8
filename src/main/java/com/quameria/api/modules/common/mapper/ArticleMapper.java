package com.quameria.api.modules.common.mapper;

import com.quameria.api.modules.common.entity.Article;
import com.quameria.spring.mapper.BaseMapper;

/**
 * 文章
 */
public interface ArticleMapper extends BaseMapper<Article, String> {
}
