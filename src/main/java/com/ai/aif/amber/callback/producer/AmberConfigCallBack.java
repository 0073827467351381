/*
 * Receives an updated configuration stream through the IAmbUpListener reload callback and passes
 * it to the shared ContainerModel, which applies the new configuration.
 */
package com.ai.aif.amber.callback.producer;

import com.ai.aif.amber.anno.AmberUpdate;
import com.ai.aif.amber.core.intf.IAmbUpListener;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;

import java.io.InputStream;

@AmberUpdate("{message.key}")
public class AmberConfigCallBack implements IAmbUpListener {

    @Override
    public void reload(InputStream inputStream) {
        ContainerModel.getInstance().updateConfig(inputStream);
    }
}
