package com.obtalin.contract;

/**
 * The judge's recommendation dialog and its presenter as each sees the other.
 */
public class JudgeContract {
    public interface JudgeView {
        void setShowType(int showType);

        void setPresenter(JudgePresenterView presenter);

        /** result 1 means the comment was taken. */
        void onCommentResult(int result, int errorCode, String message);

        void onCommentEmpty();

        void onCommenting();
    }

    public interface JudgePresenterView {
        void sendComment(int singerId, long songId, String comment);

        void unsubscribe();
    }
}
