// Stand-in for Fabric's @Environment: marks code meant for one side.
package net.fabricmc.api;

import java.lang.annotation.*;

@Retention(RetentionPolicy.CLASS)
public @interface Environment {
    EnvType value();
}
