package reflect;

import com.google.gson.reflect.TypeToken;

/**
 * Gson 类型标记，用匿名子类给出要读写的类型
 */
public abstract class BackupTypeToken<T> extends TypeToken<T> {
}
