/*
 * Declares what the stored-logic extension contributes: a name, a list of classes and a resource
 * accessor backed by its own class loader. The list mixes model classes such as DatabasePackage,
 * Trigger, Function, CheckConstraint, JavaSource and JavaClass with snapshot generators, Missing,
 * Unexpected and Changed change generators (several also in external-file variants), change
 * classes paired with their SQL generators and some statements, two comparators, a precondition
 * and StoredLogicNamespaceDetails. The class has no fields, so its three methods share no state
 * and need no particular call order. A call changes nothing, so calling a method again only builds
 * or returns a fresh value.
 */
package com.dradedex.liquibase.ext.storedlogic;

import com.dradedex.liquibase.ext.api.Extension;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.ChangedCheckConstraintChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraint;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraintComparator;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraintSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.MissingCheckConstraintChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.UnexpectedCheckConstraintChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.change.AddCheckConstraintChange;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.change.AddCheckConstraintGenerator;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.change.AddCheckConstraintStatement;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.change.DisableCheckConstraintChange;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.change.DisableCheckConstraintGenerator;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.change.DropCheckConstraintChange;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.change.DropCheckConstraintGenerator;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.change.EnableCheckConstraintChange;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.change.EnableCheckConstraintGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.ChangedPackageBodyChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.ChangedPackageBodyExternalFileChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.ChangedPackageChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.ChangedPackageExternalFileChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.DatabasePackage;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.DatabasePackageBody;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.MissingPackageBodyChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.MissingPackageBodyExternalFileChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.MissingPackageChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.MissingPackageExternalFileChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.PackageBodySnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.PackageSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.UnexpectedPackageBodyChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.UnexpectedPackageChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.CreatePackageBodyChange;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.CreatePackageBodyGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.CreatePackageChange;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.CreatePackageGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.DropPackageBodyChange;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.DropPackageBodyGenerator;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.DropPackageChange;
import com.dradedex.liquibase.ext.storedlogic.databasepackage.change.DropPackageGenerator;
import com.dradedex.liquibase.ext.storedlogic.function.ChangedFunctionChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.function.ChangedFunctionExternalFileChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.function.Function;
import com.dradedex.liquibase.ext.storedlogic.function.FunctionSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.function.MissingFunctionChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.function.MissingFunctionExternalFileChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.function.UnexpectedFunctionChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.function.change.CreateFunctionChange;
import com.dradedex.liquibase.ext.storedlogic.function.change.CreateFunctionGenerator;
import com.dradedex.liquibase.ext.storedlogic.function.change.DropFunctionChange;
import com.dradedex.liquibase.ext.storedlogic.function.change.DropFunctionGenerator;
import com.dradedex.liquibase.ext.storedlogic.javalogic.JavaClass;
import com.dradedex.liquibase.ext.storedlogic.javalogic.JavaClassSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.javalogic.JavaSource;
import com.dradedex.liquibase.ext.storedlogic.javalogic.JavaSourceSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.javalogic.UnexpectedJavaClassChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.javalogic.UnexpectedJavaSourceChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.javalogic.change.DropJavaClassChange;
import com.dradedex.liquibase.ext.storedlogic.javalogic.change.DropJavaClassGenerator;
import com.dradedex.liquibase.ext.storedlogic.javalogic.change.DropJavaClassStatement;
import com.dradedex.liquibase.ext.storedlogic.javalogic.change.DropJavaSourceChange;
import com.dradedex.liquibase.ext.storedlogic.javalogic.change.DropJavaSourceGenerator;
import com.dradedex.liquibase.ext.storedlogic.javalogic.change.DropJavaSourceStatement;
import com.dradedex.liquibase.ext.storedlogic.precondition.ObjectExistsPrecondition;
import com.dradedex.liquibase.ext.storedlogic.procedure.change.CreateProcedureGeneratorStoLo;
import com.dradedex.liquibase.ext.storedlogic.procedure.change.DropProcedureGeneratorStoLo;
import com.dradedex.liquibase.ext.storedlogic.storedproc.ChangedStoredProcedureChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.storedproc.ChangedStoredProcedureExternalFileChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.storedproc.MissingStoredProcedureChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.storedproc.MissingStoredProcedureExternalFileChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.storedproc.PostgresStoredProcedureSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.storedproc.StoredProcedureSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.storedproc.UnexpectedStoredProcedureChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.trigger.ChangedTriggerChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.trigger.ChangedTriggerExternalFileChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.trigger.MissingTriggerChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.trigger.MissingTriggerExternalFileChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.trigger.Trigger;
import com.dradedex.liquibase.ext.storedlogic.trigger.TriggerSnapshotGenerator;
import com.dradedex.liquibase.ext.storedlogic.trigger.UnexpectedTriggerChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.trigger.change.CreateTriggerChange;
import com.dradedex.liquibase.ext.storedlogic.trigger.change.CreateTriggerGenerator;
import com.dradedex.liquibase.ext.storedlogic.trigger.change.DisableTriggerChange;
import com.dradedex.liquibase.ext.storedlogic.trigger.change.DisableTriggerGenerator;
import com.dradedex.liquibase.ext.storedlogic.trigger.change.DropTriggerChange;
import com.dradedex.liquibase.ext.storedlogic.trigger.change.DropTriggerGenerator;
import com.dradedex.liquibase.ext.storedlogic.trigger.change.EnableTriggerChange;
import com.dradedex.liquibase.ext.storedlogic.trigger.change.EnableTriggerGenerator;
import com.dradedex.liquibase.ext.storedlogic.trigger.change.RenameTriggerChange;
import com.dradedex.liquibase.ext.storedlogic.trigger.change.RenameTriggerGenerator;
import com.dradedex.liquibase.ext.storedlogic.view.ChangedViewExternalFileChangeGenerator;
import com.dradedex.liquibase.ext.storedlogic.view.MissingViewExternalFileChangeGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.resource.ResourceAccessor;

/**
 * Holds no fields, so separate calls never see each other's results and nothing has to be set up
 * before any method is called.
 */
public class StoredLogicExtension implements Extension {

	/**
	 * Builds the registration list again on each call and caches nothing, so every caller gets its
	 * own list and may add to or remove from it without affecting later calls. A class reaches
	 * this extension's list only by being named in the literal below. A new model, snapshot
	 * generator, change generator, change, statement or SQL generator class therefore needs both
	 * an import above and an entry in that literal; an import alone adds nothing to what this
	 * method returns.
	 */
	@Override
	public List<Class<?>> getClasses() {
		// A growable ArrayList is used because Arrays.asList alone gives a fixed-size list backed
		// by its array, on which add and remove throw UnsupportedOperationException; copying into
		// the ArrayList lets the returned list support both.
		List<Class<?>> classList = new ArrayList<>();

		// Entries are Class objects only; no instance is created, so no constructor of a listed
		// class runs and building the list cannot fail on one. The inline labels group entries
		// loosely: TriggerSnapshotGenerator and CheckConstraintSnapshotGenerator sit under the
		// package label, CheckConstraint under the trigger label, and most external-file Missing
		// generators are gathered after StoredLogicNamespaceDetails rather than beside their
		// object type, so search by class name rather than by label when editing. Insertion order
		// is the literal order, and the method neither sorts the entries nor removes repeats.
		classList.addAll(Arrays.asList(
				// Package
				ChangedPackageChangeGenerator.class,
                ChangedPackageExternalFileChangeGenerator.class,
				ChangedPackageBodyChangeGenerator.class,
                ChangedPackageBodyExternalFileChangeGenerator.class,
				DatabasePackage.class,
				DatabasePackageBody.class,
				MissingPackageBodyChangeGenerator.class,
				MissingPackageChangeGenerator.class,
				PackageBodySnapshotGenerator.class,
				PackageSnapshotGenerator.class,
				TriggerSnapshotGenerator.class,
				CheckConstraintSnapshotGenerator.class,
				UnexpectedPackageChangeGenerator.class,
				UnexpectedPackageBodyChangeGenerator.class,
				CreateFunctionChange.class,
				CreateFunctionGenerator.class,
				CreateProcedureGeneratorStoLo.class,
				DropProcedureGeneratorStoLo.class,
				DropFunctionChange.class,
				DropFunctionGenerator.class,

				CreatePackageChange.class,
				CreatePackageGenerator.class,
				DropPackageChange.class,
				DropPackageGenerator.class,
				CreatePackageBodyChange.class,
				CreatePackageBodyGenerator.class,
				DropPackageBodyChange.class,
				DropPackageBodyGenerator.class,
				CreateTriggerChange.class,
				CreateTriggerGenerator.class,
				RenameTriggerChange.class,
				RenameTriggerGenerator.class,
				DropTriggerChange.class,
				DropTriggerGenerator.class,
				EnableTriggerChange.class,
				EnableTriggerGenerator.class,
				DisableTriggerChange.class,
				DisableTriggerGenerator.class,

				AddCheckConstraintChange.class,
				AddCheckConstraintGenerator.class,
				AddCheckConstraintStatement.class,
				DropCheckConstraintChange.class,
				DropCheckConstraintGenerator.class,
				EnableCheckConstraintChange.class,
				EnableCheckConstraintGenerator.class,
				DisableCheckConstraintChange.class,
				DisableCheckConstraintGenerator.class,

                //function
                ChangedFunctionChangeGenerator.class,
                ChangedFunctionExternalFileChangeGenerator.class,
                Function.class,
                FunctionSnapshotGenerator.class,
                MissingFunctionChangeGenerator.class,
                UnexpectedFunctionChangeGenerator.class,

                //trigger
                Trigger.class,
				CheckConstraint.class,
                MissingTriggerChangeGenerator.class,
                UnexpectedTriggerChangeGenerator.class,
                ChangedTriggerChangeGenerator.class,
                ChangedTriggerExternalFileChangeGenerator.class,

				MissingCheckConstraintChangeGenerator.class,
				UnexpectedCheckConstraintChangeGenerator.class,
				ChangedCheckConstraintChangeGenerator.class,

				//stored Procedure
                ChangedStoredProcedureChangeGenerator.class,
                ChangedStoredProcedureExternalFileChangeGenerator.class,
                MissingStoredProcedureChangeGenerator.class,
                MissingStoredProcedureExternalFileChangeGenerator.class,
				UnexpectedStoredProcedureChangeGenerator.class,
				StoredProcedureSnapshotGenerator.class,
                PostgresStoredProcedureSnapshotGenerator.class,

				StoredLogicNamespaceDetails.class,
				MissingTriggerExternalFileChangeGenerator.class,
				MissingStoredProcedureExternalFileChangeGenerator.class,
				MissingPackageBodyExternalFileChangeGenerator.class,
				MissingPackageExternalFileChangeGenerator.class,
				MissingFunctionExternalFileChangeGenerator.class,

				MissingViewExternalFileChangeGenerator.class,
				ChangedViewExternalFileChangeGenerator.class,

                JavaSource.class,
                DropJavaSourceChange.class,
                DropJavaSourceGenerator.class,
                DropJavaSourceStatement.class,
                JavaSourceSnapshotGenerator.class,
                UnexpectedJavaSourceChangeGenerator.class,

                JavaClass.class,
                DropJavaClassChange.class,
                DropJavaClassGenerator.class,
                DropJavaClassStatement.class,
                JavaClassSnapshotGenerator.class,
                UnexpectedJavaClassChangeGenerator.class,

				CheckConstraintComparator.class,
				StoredLogicComparator.class,
				ObjectExistsPrecondition.class
		));

		// Returns the ArrayList itself rather than an unmodifiable view, so the caller owns it
		// outright.
		return classList;
	}

	/**
	 * Returns one fixed identifier for the extension as a whole. It is a separate string from the
	 * short name storedlogic that StoredLogicNamespaceDetails gives the XML namespace, so renaming
	 * one does not rename the other.
	 */
	@Override
	public String getName() {
		// The same literal comes back on every call, and nothing else in this class reads or
		// derives from it.
		return "liquibase-storedlogic";
	}

	/**
	 * Creates a new ClassLoaderResourceAccessor on every call rather than holding one in a field.
	 * It is bound to the class loader that loaded StoredLogicExtension, so resource paths resolve
	 * against whatever that loader can see. When the XSD is packaged alongside these classes, that
	 * includes the class path location that StoredLogicNamespaceDetails.getLocalPath returns.
	 */
	@Override
	public ResourceAccessor getResourceAccessor() {
		// Using this class's own loader ties lookups to where the extension's classes came from.
		// For example, the path com/dradedex/liquibase/ext/storedlogic/storedlogic-1.0.xsd is
		// looked up relative to that loader's roots, with no leading slash.
		return new ClassLoaderResourceAccessor(StoredLogicExtension.class.getClassLoader());
	}
}
