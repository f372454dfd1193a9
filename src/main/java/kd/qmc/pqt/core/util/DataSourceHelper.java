/*
 * Looks up service instances from data-source configuration by resolving implementation class
 * names through TypesContainer and Singleton.getInstance.
 */
package kd.qmc.pqt.core.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.TypesContainer;
import kd.bos.util.CollectionUtils;
import kd.qmc.pqt.core.model.datasource.EightDDataSource;

public class DataSourceHelper {

    private DataSourceHelper() {
    }
    /**
     * 根据名称获取单例
     *
     * @param className 接口类全路径
     * @return 接口类的单例
     */
    public static <T> T getService(String className) {
        // The class name is resolved, or registered, in TypesContainer; the instance then comes
        // from Singleton.getInstance for that class.
        Class<T> aClass = TypesContainer.getOrRegister(className);
        return Singleton.getInstance(aClass);
    }

    /**
     * 根据数据源配置获取实现指定接口且已启用的服务实例
     */
    public static <T> List<T> getQueryServices(Class<T> cls, List<EightDDataSource> dataSourceList) {
        List<T> result = new ArrayList<>();

        // A null or empty configuration list returns an empty, modifiable list and never null.
        if (CollectionUtils.isEmpty(dataSourceList)) {
            return result;
        }
        //过滤掉所有开关关闭的数据源，只保留接口类与cls一致的数据源
        List<EightDDataSource> filteredList = dataSourceList.stream().
                filter(d -> null != d.getEnable() && d.getEnable() && Objects.equals(cls.getName(), d.getInterfaceClass())).
                collect(Collectors.toList());
        // Only entries whose getEnable is true and whose interfaceClass equals cls's full name
        // reach this loop; they are resolved in list order, and each duplicate entry adds its own
        // element.
        for (EightDDataSource d : filteredList) {
            if (null != d.getEnable() && d.getEnable()) {
                result.add(DataSourceHelper.getService(d.getImplClass()));
            }
        }
        return result;
    }
}
