// Stand-in for the host platform: a text in several languages, keyed by language.
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;

/**
 * 多语言文本，键为语言。toString 给出当前语言的文本。
 */
public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    /**
     * 空文本；JSON 反序列化由此创建后逐个语言填入。
     */
    public LocaleString() {
    }

    public LocaleString(String text) {
        put(RequestContext.get().getLang().name(), text);
    }

    @Override
    public String toString() {
        String text = get(RequestContext.get().getLang().name());
        return text != null || isEmpty() ? text : values().iterator().next();
    }
}
