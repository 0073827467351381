// Stand-in for the Amber config center client's listener type (the library is not served by any
// registry): the config center calls reload with the new content of the entry it watches.
package com.ai.aif.amber.core.intf;

import java.io.InputStream;

public interface IAmbUpListener {
    void reload(InputStream inputStream);
}
