/*
 * An empty class; Lombok generates equals, hashCode and toString with no fields to compare.
 */
package cn.torvomex.cache.core.context;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode
public class CacheContext {

}
