/*
 * Request naming a record and serial, with optional score and fitness.
 */
package cn.calnovo.karaoke.box.model.net

data class FitnessScoreSubmitRequest(
    val recordId: String,
    val serialNo: String,
    val score: ScoreSubmitPayload? = null,
    val fitness: FitnessSubmitPayload? = null
)
