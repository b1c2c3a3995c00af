package cn.calnovo.karaoke.box.track;

/**
 * Field names of a tracking dot's parameters (TrackManager.trackDot).
 */
public enum TrackConst {
    seriesID,
    location,
    resolution,
    playID,
    programID,
    chargeType,
    movieLength,
    endType,
    version,
    programUrl,
    programName,
    playErrorMsg,
    playErrorCode,
    bufferTime
}
