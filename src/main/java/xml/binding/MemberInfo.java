/*
 * Describes a member by its declared type and by annotations looked up by class.
 */
package xml.binding;

import java.lang.annotation.Annotation;

public interface MemberInfo {
    Class getType();

    Annotation getAnnotation(Class class_);
}
