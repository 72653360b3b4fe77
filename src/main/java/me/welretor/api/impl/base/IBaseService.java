package me.welretor.api.impl.base;

/**
 * A service that builds its URLs from the service info it is given.
 */
public interface IBaseService {
    void setServiceInfo(ServiceInfo serviceInfo);
}
