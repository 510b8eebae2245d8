/*
 * Manages feedback records whose text lives in separate articles: contentId points at the
 * submitter's article and responseId at an optional reply article. Reads fill in both articles
 * through ArticleService. Create, update and delete each run in one transaction on
 * timiServerTransactionManager, and every failure leaves as an unchecked TimiException, so a
 * thrown error rolls back the work done in that transaction. Each write keeps the article
 * service's audit pattern: a Logger record marked INFO, WARN or ERROR is written in finally.
 */
package com.quameria.api.modules.common.service.implement;

import com.quameria.api.modules.common.entity.Feedback;
import com.quameria.api.modules.common.mapper.FeedbackMapper;
import com.quameria.api.modules.common.service.ArticleService;
import com.quameria.api.modules.common.service.AttachmentService;
import com.quameria.api.modules.common.service.FeedbackService;
import com.quameria.api.modules.system.entity.Logger;
import com.quameria.api.modules.system.service.LoggerService;
import com.quameria.api.modules.user.service.UserLoginService;
import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiCode;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.bean.Page;
import com.quameria.spring.bean.PageResult;
import com.quameria.spring.mapper.BaseMapper;
import com.quameria.spring.service.AbstractEntityService;
import com.quameria.utils.Time;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 反馈
 */
@Slf4j
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Service
public class FeedbackServiceImplement extends AbstractEntityService<Feedback, String> implements FeedbackService {

    private static final long ANONYMOUS_ATTACHMENT_MAX_SIZE = 500L * 1024L;

    private final LoggerService loggerService;
    private final ArticleService articleService;
    private final UserLoginService userLoginService;
    private final AttachmentService attachmentService;

    private final FeedbackMapper mapper;

    @Override
    protected BaseMapper<Feedback, String> mapper() {
        return mapper;
    }

    /**
     * The feedback with its content and response articles, which update needs sent back.
     */
    @Override
    public Feedback get(String id) {
        Feedback feedback = super.get(id);
        if (feedback != null) {
            fillArticles(feedback);
        }
        return feedback;
    }

    @Override
    public PageResult<Feedback> page(Page<Feedback> page) {
        PageResult<Feedback> result = super.page(page);
        result.getList().forEach(this::fillArticles);
        return result;
    }

    /**
     * Overwrites whatever content and response objects the entity holds with the articles found by
     * its stored ids.
     */
    private void fillArticles(Feedback feedback) {
        feedback.setContent(articleService.get(feedback.getContentId()));
        feedback.setResponse(articleService.get(feedback.getResponseId()));
    }

    @Transactional("timiServerTransactionManager")
    @Override
    public void create(Feedback feedback) {
        Logger logger = new Logger(Logger.Module.COMMON, "COMMON_FEEDBACK_CREATE");
        try {
            TimiException.required(feedback, "\u672a\u627e\u5230\u53cd\u9988");
            // The content article is saved before the feedback so that its id can be copied into
            // contentId on the next line.
            articleService.create(feedback.getContent());
            feedback.setContentId(feedback.getContent().getId());
            // Status falls back to PENDING only when the caller left it null; a supplied status is
            // kept as sent.
            feedback.setStatus(TimiJava.defaultIfNull(feedback.getStatus(), Feedback.Status.PENDING));

            super.create(feedback);
            logger.setLevel(Logger.Level.INFO);
            logger.setResult(feedback.getId());
        } catch (TimiException e) {
            logger.setLevel(Logger.Level.WARN);
            logger.setException(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.setLevel(Logger.Level.ERROR);
            logger.setException(TimiJava.serializeThrowable(e));
            log.error("create feedback error", e);
            throw new TimiException(TimiCode.ERROR, "create feedback error", e);
        } finally {
            loggerService.create(logger);
        }
    }

    @Transactional("timiServerTransactionManager")
    @Override
    public void update(Feedback feedback) {
        Logger logger = new Logger(Logger.Module.COMMON, "COMMON_FEEDBACK_UPDATE");
        try {
            TimiException.required(feedback, "\u672a\u627e\u5230\u53cd\u9988");
            TimiException.required(feedback.getId(), "\u672a\u627e\u5230\u53cd\u9988 ID");
            // The stored record decides which articles are touched: its contentId and responseId
            // are used, not the ids the caller sent.
            Feedback dbFeedback = get(feedback.getId());
            TimiException.required(dbFeedback, "\u672a\u627e\u5230\u53cd\u9988");

            // The caller's content is forced onto the stored content article id, so an update
            // cannot point at or overwrite another article. A null content fails here and is
            // logged as ERROR.
            feedback.getContent().setId(dbFeedback.getContentId());
            articleService.update(feedback.getContent());

            // Module changes only when one is supplied; null keeps the stored value.
            dbFeedback.setModule(TimiJava.defaultIfNull(feedback.getModule(), dbFeedback.getModule()));

            // Example: with an empty stored responseId and a response sent, the response article
            // is created, its id is stored and respondedAt is set to now. A later update with a
            // response takes the else branch and rewrites that same article, leaving respondedAt
            // at the first reply time.
            if (TimiJava.isNotEmpty(feedback.getResponse())) {
                if (TimiJava.isEmpty(dbFeedback.getResponseId())) { // 首次回复
                    articleService.create(feedback.getResponse());
                    dbFeedback.setResponseId(feedback.getResponse().getId());
                    dbFeedback.setRespondedAt(Time.now());
                } else { // 修改回复
                    feedback.getResponse().setId(dbFeedback.getResponseId());
                    articleService.update(feedback.getResponse());
                }
                // Both paths mark the feedback REPLIED and record the current logged-in user as
                // responder, so whoever last edited the reply is the one kept.
                dbFeedback.setStatus(Feedback.Status.REPLIED);
                dbFeedback.setRespondedBy(userLoginService.getRequireLoginUserId());
            }

            // The stored copy is written, not the argument. Apart from the content article updated
            // above, only module and the reply fields set here can change; any other fields the
            // caller sent are ignored.
            super.update(dbFeedback);
            logger.setLevel(Logger.Level.INFO);
            logger.setResult(feedback.getId());
        } catch (TimiException e) {
            logger.setLevel(Logger.Level.WARN);
            logger.setException(e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.setLevel(Logger.Level.ERROR);
            logger.setException(TimiJava.serializeThrowable(e));
            log.error("\u4fee\u6539\u53cd\u9988\u5931\u8d25", e);
            throw new TimiException(TimiCode.ERROR, "\u4fee\u6539\u53cd\u9988\u5931\u8d25", e);
        } finally {
            loggerService.create(logger);
        }
    }

    @Transactional("timiServerTransactionManager")
    @Override
    public void delete(String id) {
        Logger logger = new Logger(Logger.Module.COMMON, "COMMON_FEEDBACK_DELETE");
        try {
            // Articles are deleted before the feedback row, the reply only when one exists. If a
            // later step throws, the transaction undoes the earlier deletes.
            Feedback feedback = get(id);
            TimiException.required(feedback, "\u672a\u627e\u5230\u53cd\u9988");
            articleService.delete(feedback.getContentId());
            if (TimiJava.isNotEmpty(feedback.getResponseId())) {
                articleService.delete(feedback.getResponseId());
            }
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
            log.error("delete feedback error", e);
            throw new TimiException(TimiCode.ERROR, "delete feedback error", e);
        } finally {
            loggerService.create(logger);
        }
    }
}
