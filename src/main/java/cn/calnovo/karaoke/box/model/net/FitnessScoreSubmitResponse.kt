/*
 * Result for a record; score and fitness results may be null.
 */
package cn.calnovo.karaoke.box.model.net

class FitnessScoreSubmitResponse {
    var recordId: String = ""
    var score: ScoreSubmitResult? = null
    var fitness: FitnessSubmitResult? = null
}
