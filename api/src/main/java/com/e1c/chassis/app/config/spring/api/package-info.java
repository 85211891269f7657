/**
 * Mappers and validators are listed in the applications' META-INF/spring.factories under the name
 * of their interface.
 */
@ParametersAreNonnullByDefault
package com.e1c.chassis.app.config.spring.api;

import com.e1c.annotations.ParametersAreNonnullByDefault;
