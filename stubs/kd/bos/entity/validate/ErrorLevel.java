// Stand-in for the platform: the level of a validation error.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error
}
