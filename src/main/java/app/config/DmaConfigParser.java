package app.config;

import android.content.Context;

import org.apache.cordova.ConfigXmlParser;

/**
 * Cordova configuration of the profile pages: reads res/xml/dma_config.xml (the plugins by service
 * name, the preferences and the allow lists) and falls back to Cordova's res/xml/config.xml when
 * the app has no dma_config.
 */
public class DmaConfigParser extends ConfigXmlParser {

    @Override
    public void parse(Context context) {
        // Found the same way WhitelistPlugin finds it: the generated id, else a lookup by name.
        int id = SyncResources.dma_config;
        if (0 == id)
            id = context.getResources().getIdentifier("dma_config", "xml", context.getPackageName());
        if (0 == id) {
            super.parse(context);
            return;
        }
        parse(context.getResources().getXml(id));
    }
}
