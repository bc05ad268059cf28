/*
 * Stand-in for the outside call-home client library, which no package registry serves. It holds
 * only the members the agent code calls.
 */
package com.dalvalio.interfaces;

import com.dalvalio.entity.EventActionInfo;
import com.dalvalio.entity.PublishEventInfo;
import com.dalvalio.entity.RunningInfoEntity;
import com.dalvalio.entity.SystemDependentConfigInfo;
import com.dalvalio.entity.SystemDynamicProps;
import com.dalvalio.entity.SystemInfoEntity;

import java.util.List;

/**
 * Callbacks through which a platform supplies its information to the call-home client.
 */
public interface PDInfoCollectorInterface {
  boolean checkConnectStatus();

  SystemDependentConfigInfo getSystemDepenConfigInfo();

  SystemInfoEntity getModuleInfo(String moduleName, String... options);

  SystemInfoEntity getSystemInfo(String... options);

  String runEventAction(EventActionInfo eventActionInfo, int index, String... options);

  List<RunningInfoEntity> getRunningInfoList(PublishEventInfo eventInfo, int seqN);

  SystemDynamicProps getSystemDynamicProps(String... parameters);
}
