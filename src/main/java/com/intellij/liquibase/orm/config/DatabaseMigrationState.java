/*
 * A plain bean with one getter and setter per field, so the platform can persist each setting by
 * property name. The list getters return the stored lists themselves, so callers that edit them
 * change the state in place. Unset fields stay null and fall back to defaults elsewhere.
 */
package com.intellij.liquibase.orm.config;

import com.intellij.liquibase.core.LiquibaseFileType;

import java.util.ArrayList;
import java.util.List;

/**
 * The project's Liquibase generation settings, persisted as a bean by {@link DatabaseMigrationConfig}.
 */
public class DatabaseMigrationState {
  /**
   * False until the user turns rollback generation on.
   */
  private boolean createRollback;
  private List<ChangesetTemplateConfig> liquibaseChangesetTemplates = new ArrayList<>();
  /**
   * XML unless another changelog format is chosen.
   */
  private LiquibaseFileType liquibaseFileType = LiquibaseFileType.XML;
  /**
   * LiquibaseGenerator.getJavaType uses the first entry whose dbmsId equals the main type id of
   * the database, so variants of one database share its mappings.
   */
  private List<DatabaseInfo> databaseInfos = new ArrayList<>();
  /**
   * Changelog locations and names stay null until configured.
   */
  private String mainChangeLogDir;
  private String mainChangeLogName;
  private String secondaryChangeLogDir;
  private String secondaryChangeLogName;
  private String liquibaseVersion;
  /**
   * Null or a value of zero or less leaves generated constraint names uncut; see
   * LiquibaseGenerator.generateConstraintName.
   */
  private Integer maxIdentifierLength;
  private PkConstraintName pkConstraintName;

  public boolean isCreateRollback() { return createRollback; }
  public void setCreateRollback(boolean createRollback) { this.createRollback = createRollback; }
  /**
   * Returns the stored list itself, not a copy.
   */
  public List<ChangesetTemplateConfig> getLiquibaseChangesetTemplates() { return liquibaseChangesetTemplates; }
  public void setLiquibaseChangesetTemplates(List<ChangesetTemplateConfig> templates) { this.liquibaseChangesetTemplates = templates; }
  public LiquibaseFileType getLiquibaseFileType() { return liquibaseFileType; }
  public void setLiquibaseFileType(LiquibaseFileType liquibaseFileType) { this.liquibaseFileType = liquibaseFileType; }
  public List<DatabaseInfo> getDatabaseInfos() { return databaseInfos; }
  public void setDatabaseInfos(List<DatabaseInfo> databaseInfos) { this.databaseInfos = databaseInfos; }
  public String getMainChangeLogDir() { return mainChangeLogDir; }
  public void setMainChangeLogDir(String mainChangeLogDir) { this.mainChangeLogDir = mainChangeLogDir; }
  public String getMainChangeLogName() { return mainChangeLogName; }
  public void setMainChangeLogName(String mainChangeLogName) { this.mainChangeLogName = mainChangeLogName; }
  public String getSecondaryChangeLogDir() { return secondaryChangeLogDir; }
  public void setSecondaryChangeLogDir(String secondaryChangeLogDir) { this.secondaryChangeLogDir = secondaryChangeLogDir; }
  public String getSecondaryChangeLogName() { return secondaryChangeLogName; }
  public void setSecondaryChangeLogName(String secondaryChangeLogName) { this.secondaryChangeLogName = secondaryChangeLogName; }
  public String getLiquibaseVersion() { return liquibaseVersion; }
  public void setLiquibaseVersion(String liquibaseVersion) { this.liquibaseVersion = liquibaseVersion; }
  public Integer getMaxIdentifierLength() { return maxIdentifierLength; }
  public void setMaxIdentifierLength(Integer maxIdentifierLength) { this.maxIdentifierLength = maxIdentifierLength; }
  public PkConstraintName getPkConstraintName() { return pkConstraintName; }
  public void setPkConstraintName(PkConstraintName pkConstraintName) { this.pkConstraintName = pkConstraintName; }
}
