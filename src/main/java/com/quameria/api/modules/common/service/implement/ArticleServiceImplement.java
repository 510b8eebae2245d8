/*
 * Creates and updates articles through the inherited entity service, and after each save links the
 * article's attachment list to it by the article id. Both operations follow one pattern. A Logger
 * record is built first and marked INFO with the article id on success. It is marked WARN with the
 * message when a TimiException escapes. Any other failure marks it ERROR with the serialized stack
 * trace and is rethrown wrapped in a TimiException. The record is written in finally, so each call
 * persists one audit entry whatever the outcome.
 */
package com.quameria.api.modules.common.service.implement;

import com.quameria.api.modules.common.entity.Article;
import com.quameria.api.modules.common.entity.Attachment;
import com.quameria.api.modules.common.mapper.ArticleMapper;
import com.quameria.api.modules.common.service.ArticleService;
import com.quameria.api.modules.common.service.AttachmentService;
import com.quameria.api.modules.system.entity.Logger;
import com.quameria.api.modules.system.service.LoggerService;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Service
public class ArticleServiceImplement extends AbstractEntityService<Article, String> implements ArticleService {

    private final LoggerService loggerService;
    private final AttachmentService attachmentService;

    private final ArticleMapper mapper;

    @Override
    protected BaseMapper<Article, String> mapper() {
        return mapper;
    }

    @Override
    public void create(Article article) {
        // The record exists before any work starts, so the finally block always has one to
        // persist, even when the first step throws.
        Logger logger = new Logger(Logger.Module.COMMON, "COMMON_ARTICLE_CREATE");
        try {
            // The save must come first, because the attachment link below uses article.getId(),
            // which is read only after this create has run.
            super.create(article);
            attachmentService.updateByBizId(Attachment.BizType.ARTICLE, article.getId(), article.getAttachmentList());
            logger.setLevel(Logger.Level.INFO);
            logger.setResult(article.getId());
        } catch (TimiException e) {
            logger.setLevel(Logger.Level.WARN);
            logger.setException(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.setLevel(Logger.Level.ERROR);
            logger.setException(TimiJava.serializeThrowable(e));
            log.error("create article error", e);
            throw new TimiException(TimiCode.ERROR, "create article error", e);
        } finally {
            loggerService.create(logger);
        }
    }

    @Override
    public void update(Article article) {
        Logger logger = new Logger(Logger.Module.COMMON, "COMMON_ARTICLE_UPDATE");
        try {
            // Same order as create: the row is updated before attachments are relinked under the
            // same article id.
            super.update(article);
            attachmentService.updateByBizId(Attachment.BizType.ARTICLE, article.getId(), article.getAttachmentList());
            logger.setLevel(Logger.Level.INFO);
            logger.setResult(article.getId());
        } catch (TimiException e) {
            logger.setLevel(Logger.Level.WARN);
            logger.setException(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.setLevel(Logger.Level.ERROR);
            logger.setException(TimiJava.serializeThrowable(e));
            log.error("update article error", e);
            throw new TimiException(TimiCode.ERROR, "update article error", e);
        } finally {
            loggerService.create(logger);
        }
    }
}
