/*
 * Waits briefly, then reopens the chooser from the cached list, which must already be set.
 */
package app.importer

import kotlinx.coroutines.delay

/**
 * 少し待ってから問題集一覧を再表示する
 */
class ReshowQuestionsCoroutine(private val owner: QuestionListDownloader) {
    suspend fun run() {
        delay(10L)

        // 再表示
        owner.showQuestionChooser(QuestionListDownloader.cachedQuestionJson!!)
    }
}
