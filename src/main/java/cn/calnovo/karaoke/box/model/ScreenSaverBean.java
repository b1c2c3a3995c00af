/*
 * Models a screen-saver configuration response as nested beans mapped by fastjson. An envelope
 * holds data, msg and status. The config holds items, a loop mode and an interval. Each item
 * groups entries under a VIP type, and each entry has a name, an image source and a target whose
 * type comes with a flat data record. Every field carries @JSONField with its JSON key, and
 * accessors read or replace fields directly with no checks or copying. Absent keys leave fields
 * null.
 */
package cn.calnovo.karaoke.box.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class ScreenSaverBean {
    /**
     * Payload of the response; null when the JSON has no "data" key.
     */
    @JSONField(name = "data")
    private ScreenSaverConfigDTO data;
    @JSONField(name = "msg")
    private String msg;
    /**
     * Held as Integer, so a missing status stays null instead of becoming 0; isSuccess treats null
     * as failure.
     */
    @JSONField(name = "status")
    private Integer status;

    public ScreenSaverConfigDTO getData() {
        return data;
    }

    public void setData(ScreenSaverConfigDTO data) {
        this.data = data;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    /**
     * True only when status is non-null and equals 1; status 0, 2 or null all give false. The null
     * check must come first, because comparing a null Integer with 1 unboxes it and throws
     * NullPointerException. The result is a boxed Boolean but is never null.
     */
    public Boolean isSuccess() {
        return status != null && status == 1;
    }

    /**
     * Configuration found under "data": the item list plus loopMode and screenSaverInterval. Both
     * numbers are kept as Integer and are not interpreted or range-checked here.
     */
    public static class ScreenSaverConfigDTO {
        @JSONField(name = "itemList")
        private List<DataDTO> itemList;
        @JSONField(name = "loopMode")
        private Integer loopMode;
        @JSONField(name = "screenSaverInterval")
        private Integer screenSaverInterval;

        /**
         * Returns the stored list itself, so changes made by the caller are seen by this bean and
         * anyone else holding it.
         */
        public List<DataDTO> getItemList() {
            return itemList;
        }

        public void setItemList(List<DataDTO> itemList) {
            this.itemList = itemList;
        }

        public Integer getLoopMode() {
            return loopMode;
        }

        public void setLoopMode(Integer loopMode) {
            this.loopMode = loopMode;
        }

        /**
         * Returned exactly as parsed; this class applies no unit, default or lower bound, so null
         * and 0 both reach the caller.
         */
        public Integer getScreenSaverInterval() {
            return screenSaverInterval;
        }

        public void setScreenSaverInterval(Integer screenSaverInterval) {
            this.screenSaverInterval = screenSaverInterval;
        }
    }


    /**
     * One element of itemList: a list of entries that share a single vipType.
     */
    public static class DataDTO {
        @JSONField(name = "data")
        private List<DataDTOC> data;
        /**
         * Null when the item has no "vipType" key, which stays distinct from an explicit 0.
         */
        @JSONField(name = "vipType")
        private Integer vipType;

        /**
         * Same list reference that was parsed or set; it may be null when the key is absent.
         */
        public List<DataDTOC> getData() {
            return data;
        }

        public void setData(List<DataDTOC> data) {
            this.data = data;
        }

        public Integer getVipType() {
            return vipType;
        }

        public void setVipType(Integer vipType) {
            this.vipType = vipType;
        }

        /**
         * One displayable entry: its name, its image source string and the target it points to.
         */
        public static class DataDTOC {
            @JSONField(name = "name")
            private String name;
            @JSONField(name = "target")
            private TargetDTO target;
            /**
             * Kept as the raw string from the JSON; this class neither checks nor loads it.
             */
            @JSONField(name = "srcImg")
            private String srcImg;

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            /**
             * Null when the entry has no "target" key, so callers must check it before reading
             * target data.
             */
            public TargetDTO getTarget() {
                return target;
            }

            public void setTarget(TargetDTO target) {
                this.target = target;
            }

            public String getSrcImg() {
                return srcImg;
            }

            public void setSrcImg(String srcImg) {
                this.srcImg = srcImg;
            }

            /**
             * Pairs a free-text targetType with a data record holding the attributes for that
             * target.
             */
            public static class TargetDTO {
                @JSONField(name = "targetData")
                private TargetDataDTO targetData;
                /**
                 * Plain String with no enum or check, so any value in the JSON is accepted
                 * unchanged.
                 */
                @JSONField(name = "targetType")
                private String targetType;

                public TargetDataDTO getTargetData() {
                    return targetData;
                }

                public void setTargetData(TargetDataDTO targetData) {
                    this.targetData = targetData;
                }

                public String getTargetType() {
                    return targetType;
                }

                public void setTargetType(String targetType) {
                    this.targetType = targetType;
                }

                /**
                 * Flat record of every target attribute the JSON may carry. Each field is
                 * optional, and any key missing from a given target leaves its field null.
                 */
                public static class TargetDataDTO {
                    @JSONField(name = "actorName")
                    private String actorName;
                    @JSONField(name = "adUrl")
                    private String adUrl;
                    @JSONField(name = "appIcon")
                    private String appIcon;
                    @JSONField(name = "appName")
                    private String appName;
                    @JSONField(name = "channelCode")
                    private String channelCode;
                    @JSONField(name = "className")
                    private String className;
                    @JSONField(name = "dataSrcId")
                    private String dataSrcId;
                    /**
                     * Mapped independently of dataSrcId; neither field is filled from the other.
                     */
                    @JSONField(name = "dataSrcIds")
                    private List<String> dataSrcIds;
                    @JSONField(name = "displayName")
                    private String displayName;
                    @JSONField(name = "epgId")
                    private String epgId;
                    /**
                     * forceUpdate and includeLocal are kept as String, with no boolean conversion
                     * in this class.
                     */
                    @JSONField(name = "forceUpdate")
                    private String forceUpdate;
                    @JSONField(name = "groupId")
                    private String groupId;
                    @JSONField(name = "groupName")
                    private String groupName;
                    @JSONField(name = "groupType")
                    private String groupType;
                    @JSONField(name = "id")
                    private String id;
                    @JSONField(name = "includeLocal")
                    private String includeLocal;
                    /**
                     * Element type is left open, so entries are whatever fastjson builds for each
                     * JSON value.
                     */
                    @JSONField(name = "intentParams")
                    private List<?> intentParams;
                    @JSONField(name = "linkurl")
                    private String linkurl;
                    /**
                     * The JSON key "_modelType" differs from the Java name; editing the annotation
                     * changes which key fills this field.
                     */
                    @JSONField(name = "_modelType")
                    private Integer modeltype;
                    @JSONField(name = "ns")
                    private String ns;
                    @JSONField(name = "openType")
                    private String openType;
                    @JSONField(name = "packageName")
                    private String packageName;
                    @JSONField(name = "pageCode")
                    private String pageCode;
                    @JSONField(name = "pageName")
                    private String pageName;
                    @JSONField(name = "params")
                    private String params;
                    @JSONField(name = "type")
                    private String type;
                    @JSONField(name = "url")
                    private String url;
                    @JSONField(name = "uuid")
                    private String uuid;
                    /**
                     * versionCode is kept as String, so any numeric comparison needs parsing
                     * first.
                     */
                    @JSONField(name = "versionCode")
                    private String versionCode;
                    @JSONField(name = "versionName")
                    private String versionName;

                    public String getActorName() {
                        return actorName;
                    }

                    public void setActorName(String actorName) {
                        this.actorName = actorName;
                    }

                    public String getAdUrl() {
                        return adUrl;
                    }

                    public void setAdUrl(String adUrl) {
                        this.adUrl = adUrl;
                    }

                    public String getAppIcon() {
                        return appIcon;
                    }

                    public void setAppIcon(String appIcon) {
                        this.appIcon = appIcon;
                    }

                    public String getAppName() {
                        return appName;
                    }

                    public void setAppName(String appName) {
                        this.appName = appName;
                    }

                    public String getChannelCode() {
                        return channelCode;
                    }

                    public void setChannelCode(String channelCode) {
                        this.channelCode = channelCode;
                    }

                    public String getClassName() {
                        return className;
                    }

                    public void setClassName(String className) {
                        this.className = className;
                    }

                    public String getDataSrcId() {
                        return dataSrcId;
                    }

                    public void setDataSrcId(String dataSrcId) {
                        this.dataSrcId = dataSrcId;
                    }

                    /**
                     * Returns the stored list, not a copy.
                     */
                    public List<String> getDataSrcIds() {
                        return dataSrcIds;
                    }

                    public void setDataSrcIds(List<String> dataSrcIds) {
                        this.dataSrcIds = dataSrcIds;
                    }

                    public String getDisplayName() {
                        return displayName;
                    }

                    public void setDisplayName(String displayName) {
                        this.displayName = displayName;
                    }

                    public String getEpgId() {
                        return epgId;
                    }

                    public void setEpgId(String epgId) {
                        this.epgId = epgId;
                    }

                    public String getForceUpdate() {
                        return forceUpdate;
                    }

                    public void setForceUpdate(String forceUpdate) {
                        this.forceUpdate = forceUpdate;
                    }

                    public String getGroupId() {
                        return groupId;
                    }

                    public void setGroupId(String groupId) {
                        this.groupId = groupId;
                    }

                    public String getGroupName() {
                        return groupName;
                    }

                    public void setGroupName(String groupName) {
                        this.groupName = groupName;
                    }

                    public String getGroupType() {
                        return groupType;
                    }

                    public void setGroupType(String groupType) {
                        this.groupType = groupType;
                    }

                    public String getId() {
                        return id;
                    }

                    public void setId(String id) {
                        this.id = id;
                    }

                    public String getIncludeLocal() {
                        return includeLocal;
                    }

                    public void setIncludeLocal(String includeLocal) {
                        this.includeLocal = includeLocal;
                    }

                    /**
                     * Returns the stored list of untyped elements as parsed, not a copy.
                     */
                    public List<?> getIntentParams() {
                        return intentParams;
                    }

                    public void setIntentParams(List<?> intentParams) {
                        this.intentParams = intentParams;
                    }

                    public String getLinkurl() {
                        return linkurl;
                    }

                    public void setLinkurl(String linkurl) {
                        this.linkurl = linkurl;
                    }

                    /**
                     * Accessor name follows the Java field, not the "_modelType" key.
                     */
                    public Integer getModeltype() {
                        return modeltype;
                    }

                    /**
                     * Replaces the value directly; null is accepted.
                     */
                    public void setModeltype(Integer modeltype) {
                        this.modeltype = modeltype;
                    }

                    public String getNs() {
                        return ns;
                    }

                    public void setNs(String ns) {
                        this.ns = ns;
                    }

                    public String getOpenType() {
                        return openType;
                    }

                    public void setOpenType(String openType) {
                        this.openType = openType;
                    }

                    public String getPackageName() {
                        return packageName;
                    }

                    public void setPackageName(String packageName) {
                        this.packageName = packageName;
                    }

                    public String getPageCode() {
                        return pageCode;
                    }

                    public void setPageCode(String pageCode) {
                        this.pageCode = pageCode;
                    }

                    public String getPageName() {
                        return pageName;
                    }

                    public void setPageName(String pageName) {
                        this.pageName = pageName;
                    }

                    public String getParams() {
                        return params;
                    }

                    /**
                     * Params are stored as one opaque string and are not parsed here.
                     */
                    public void setParams(String params) {
                        this.params = params;
                    }

                    public String getType() {
                        return type;
                    }

                    public void setType(String type) {
                        this.type = type;
                    }

                    public String getUrl() {
                        return url;
                    }

                    /**
                     * Replaces the URL unchanged, with no format check.
                     */
                    public void setUrl(String url) {
                        this.url = url;
                    }

                    public String getUuid() {
                        return uuid;
                    }

                    public void setUuid(String uuid) {
                        this.uuid = uuid;
                    }

                    public String getVersionCode() {
                        return versionCode;
                    }

                    public void setVersionCode(String versionCode) {
                        this.versionCode = versionCode;
                    }

                    public String getVersionName() {
                        return versionName;
                    }

                    /**
                     * Plain replacement with null allowed, like every other setter in these beans.
                     */
                    public void setVersionName(String versionName) {
                        this.versionName = versionName;
                    }
                }
            }
        }
    }
}
