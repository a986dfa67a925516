/*
 * JAXB mapping of the permUpgradeMeta root element. With FIELD access the private fields bind
 * straight to child elements of the same names, so unmarshalling needs no setters.
 */
package kd.bos.permission.model.perm.req.upgrade.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 权限升级预处理文件的内容，例如
 * <pre>
 * &lt;permUpgradeMeta&gt;
 *   &lt;id&gt;1&lt;/id&gt;
 *   &lt;number&gt;permUpgradePreProcess&lt;/number&gt;
 *   &lt;modifyVersion&gt;20240101&lt;/modifyVersion&gt;
 *   &lt;data&gt;&lt;![CDATA[[{"type":"...","paramMap":{...}}]]]&gt;&lt;/data&gt;
 * &lt;/permUpgradeMeta&gt;
 * </pre>
 * data 为 PermUpgradePreProcessReq 的 JSON 数组。
 */
@XmlRootElement(name = "permUpgradeMeta")
@XmlAccessorType(XmlAccessType.FIELD)
public class PermUpgradeMetaXml {

    private Long id;

    private String number;

    /**
     * This is a primitive long, so a missing modifyVersion element leaves 0, whereas a missing id
     * leaves null.
     */
    private long modifyVersion;

    /**
     * Raw JSON text of the request array; turning it into request objects is left to the caller.
     */
    private String data;

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public long getModifyVersion() {
        return modifyVersion;
    }

    public String getData() {
        return data;
    }
}
