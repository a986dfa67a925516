// Stand-in for the host platform: a form's configuration.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 表单配置。
 */
public class FormConfig {

    private final LocaleString caption;

    public FormConfig(LocaleString caption) {
        this.caption = caption;
    }

    public LocaleString getCaption() {
        return caption;
    }
}
